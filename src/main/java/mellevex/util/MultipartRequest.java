/*
 * Holds request parameters as an ordered name-to-value map, parsed from and encoded as a UTF-8
 * url-encoded name=value&... body.
 */
package mellevex.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class MultipartRequest
{
    private final Map<String,String> m_params = new LinkedHashMap<String,String>();

    public MultipartRequest()
    {
    }

    public MultipartRequest(String body)
    {
        for(String pair : body.split("&"))
        {
            int idx = pair.indexOf('=');
            // Pairs without '=' or with an empty name are dropped; a repeated name keeps its last
            // value.
            if(idx > 0)
                m_params.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
        }
    }

    public String getParameter(String name)
    {
        return m_params.get(name);
    }

    public void addOrReplaceParam(String name, String value, int index)
    {
        // The index is ignored; each name holds one value, which this replaces.
        m_params.put(name, value);
    }

    public String encode()
    {
        StringBuilder body = new StringBuilder();
        m_params.forEach((name, value) ->
        {
            // Null values are left out of the body, which ends with '&' when not empty.
            if(value != null)
                body.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
        });
        return body.toString();
    }
}
