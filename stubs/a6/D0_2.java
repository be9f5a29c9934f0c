// Stand-in for the media player engine (PLAN §4b): renders nothing; a clock moves the position while playing.
package a6;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

public class D0_2 implements t0_2 {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<a_2> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ender = this::checkEnded;
    private D6.u_2 source;
    private int state = 1;
    private int generation;
    private boolean playWhenReady;
    private long position;
    private long anchor;
    private long duration = -1;
    private float speed = 1f;
    private float volume = 1f;

    public static class b_2 {
        public b_2(Context context) {}

        public b_2 z(W6.f_2 trackSelector) {
            return this;
        }

        public D0_2 w() {
            return new D0_2();
        }
    }

    /** Prepares the source: buffering now, ready (or a source error) once its duration is read. */
    public void w0(D6.u_2 mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        if (resetPosition) position = 0;
        duration = -1;
        int gen = ++generation;
        setState(2);
        new Thread(() -> {
            try {
                long d = mediaSource.c();
                main.post(() -> {
                    if (gen != generation) return;
                    duration = d;
                    for (a_2 l : listeners) l.S(n(), null, 0);
                    for (a_2 l : listeners) l.u(new D6.W_2(), new W6.k_2());
                    setState(3);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (gen != generation) return;
                    setState(1);
                    for (a_2 l : listeners) l.M(new w_2(0, e));
                });
            }
        }).start();
    }

    public int C() {
        return state == 3 || state == 4 ? 100 : 0;
    }

    /** Stops: the duration is unknown until the next prepare. */
    public void G() {
        generation++;
        if (state != 1) setState(1);
        duration = -1;
    }

    public void j(boolean play) {
        rebase();
        playWhenReady = play;
        for (a_2 l : listeners) l.L(playWhenReady, state);
        schedule();
    }

    public void p(a_2 listener) {
        listeners.add(listener);
    }

    public void k(a_2 listener) {
        listeners.remove(listener);
    }

    public void x0() {
        generation++;
        main.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public void K0(float volume) {
        this.volume = volume;
    }

    /** Dynamic (live): a stream whose length is unknown. */
    public boolean g() {
        return source != null && source.type != 3 && duration < 0;
    }

    public boolean f() {
        return duration > 0;
    }

    public long getCurrentPosition() {
        long p = r() ? position + (long) ((SystemClock.elapsedRealtime() - anchor) * speed) : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public long getDuration() {
        return duration;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean r() {
        return playWhenReady && state == 3;
    }

    public void F(long positionMs) {
        position = duration > 0 ? Math.min(positionMs, duration) : positionMs;
        anchor = SystemClock.elapsedRealtime();
        main.post(() -> {
            for (a_2 l : listeners) l.A(1);
        });
        schedule();
    }

    public void c(r0_2 parameters) {
        rebase();
        speed = parameters.speed;
        for (a_2 l : listeners) l.d(parameters);
        schedule();
    }

    public H0_2 n() {
        return new H0_2(source == null);
    }

    private void rebase() {
        position = getCurrentPosition();
        anchor = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        rebase();
        state = newState;
        for (a_2 l : listeners) l.L(playWhenReady, state);
        schedule();
    }

    private void schedule() {
        main.removeCallbacks(ender);
        if (r() && duration > 0) main.postDelayed(ender, Math.max(1, (long) Math.ceil((duration - getCurrentPosition()) / speed)));
    }

    private void checkEnded() {
        if (r() && getCurrentPosition() >= duration) setState(4);
        else schedule();
    }
}
