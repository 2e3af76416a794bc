package com.welvera.knxng.easyexport.domovea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an export file to the home automation server: an HTTP POST of the file to the given URL.
 * The server answers 200 with the int value of a {@link DomoveaErrorCode} as its body.
 */
public class DomoveaServerHttpHelper {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;
    private static final String CONTENT_TYPE = "application/xml; charset=UTF-8";

    private Logger logger = LoggerFactory.getLogger(DomoveaServerHttpHelper.class);

    /**
     * Posts the file and reads the server's answer.
     * 
     * @param url the URL of the server's SendConfiguration service.
     * @param exportFile the export file.
     * @return the code the server answered; SEND_CONFIG_ERROR when the server can't be reached or
     *         answers with an HTTP error, UNKNOWN_ERROR when its answer is not a code.
     */
    public DomoveaErrorCode sendRequest(URL url, byte[] exportFile) {
        logger.debug("DomoveaServerHttpHelper: send the configuration to {}", url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            connection.setFixedLengthStreamingMode(exportFile.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(exportFile);
            }

            int httpCode = connection.getResponseCode();
            if (httpCode != HttpURLConnection.HTTP_OK) {
                logger.error("DomoveaServerHttpHelper: the server answered HTTP {}", httpCode);
                return DomoveaErrorCode.SEND_CONFIG_ERROR;
            }

            String answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new String(readAll(in), "UTF-8").trim();
            }
            DomoveaErrorCode code;
            try {
                code = DomoveaErrorCode.getEnum(Integer.parseInt(answer));
            } catch (NumberFormatException e) {
                logger.error("DomoveaServerHttpHelper: unexpected answer of the server: {}", answer);
                code = DomoveaErrorCode.UNKNOWN_ERROR;
            }
            logger.debug("DomoveaServerHttpHelper: the server answered {}", code);
            return code;
        } catch (IOException e) {
            logger.error("DomoveaServerHttpHelper: the configuration could not be sent to " + url, e);
            return DomoveaErrorCode.SEND_CONFIG_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
