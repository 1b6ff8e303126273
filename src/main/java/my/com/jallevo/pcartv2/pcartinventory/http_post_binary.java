/*
 * Sends a map of fields to a URL as one multipart/form-data POST and returns the HTTP status code.
 * Each entry becomes a part that opens with the boundary line. The key "file" names a local file
 * whose bytes are streamed in 4096-byte chunks; every other key is sent as UTF-8 text. The body
 * ends with the closing boundary, and the connection is dropped after the status is read.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class http_post_binary {

    // multipart/form-data POST: the entry "file" is a local path sent as a JPEG file part, the rest are text parts
    public static int post_data(URL url, Map<String, String> data) throws IOException {
        // The boundary is a fixed prefix plus the clock in milliseconds, and it has to differ from
        // any text inside the parts.
        String boundary = "----pcart" + System.currentTimeMillis();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream out = conn.getOutputStream();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            if (entry.getKey().equals("file")) {
                File file = new File(entry.getValue());
                out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                FileInputStream in = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int count;
                // read returns -1 at end of file, and it may fill less than the whole buffer, so
                // only count bytes are written each time.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                        + entry.getValue()).getBytes("UTF-8"));
            }
            // Every part ends with CRLF before the next boundary line.
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The trailing "--" marks this as the closing boundary.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.flush();
        out.close();

        // getResponseCode waits for the server's reply; a 4xx or 5xx status is returned as a
        // number, not thrown.
        int response_code = conn.getResponseCode();
        conn.disconnect();
        return response_code;
    }
}
