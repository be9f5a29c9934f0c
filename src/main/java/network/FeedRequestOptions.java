/*
 * Holds mutable request settings passed to a downloader. method defaults to GET, and the other
 * fields start as false or null.
 */
package network;

import java.util.List;

public class FeedRequestOptions {
    public boolean canCache;
    public String origin;
    public boolean noCache;
    public String method = "GET";
    public List<KeyValuePair> headers;
    public boolean revalidate;
    public byte[] body;
}
