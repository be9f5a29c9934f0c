// Stand-in for the media player engine: the track selector and its parameters.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

public class DefaultTrackSelector {
    private Parameters parameters = new Parameters(null);

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory factory) {}

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder().setPreferredTextLanguage(parameters.preferredTextLanguage);
    }

    public void setParameters(Parameters parameters) {
        // Only stored; ExoPlayer's selector also invalidates the current track selection when the
        // parameters differ.
        this.parameters = parameters;
    }

    public static class Parameters {
        public final String preferredTextLanguage;

        Parameters(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
        }
    }

    public static class ParametersBuilder {
        private String preferredTextLanguage;

        public ParametersBuilder setPreferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredTextLanguage);
        }
    }
}
