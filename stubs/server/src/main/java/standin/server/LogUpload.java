// Stand-in for the game's server (not the real one): one BI or RUM log upload as it was received
// (POST /log/...?tag=&timestamp=&num=&signature=, one JSON event per body line).
package standin.server;

import java.util.List;

/**
 * @param path      request path, e.g. "/log/bi"
 * @param tag       query parameter "tag" (null when absent)
 * @param timestamp query parameter "timestamp" (null when absent)
 * @param num       query parameter "num" (null when absent)
 * @param signature query parameter "signature" (null when absent; not verified)
 * @param lines     the non-empty body lines, in order
 */
public record LogUpload(String path, String tag, String timestamp, String num, String signature,
                        List<String> lines) {

    public LogUpload {
        lines = List.copyOf(lines);
    }
}
