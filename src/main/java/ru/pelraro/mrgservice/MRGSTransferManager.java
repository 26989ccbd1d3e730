/*
 * Sends MRGS packets to the server and reports each result to the registered delegates.
 * addToSendingBuffer reads the host's API address at call time and hands upload to
 * MRGSThreadUtil.invokeInBackground. upload puts the GET params in the query string and the POST
 * params in a form body, and always uses an HTTP POST. A 200 response reaches every delegate's
 * uploadFinished through MRGSThreadUtil.invokeInUiThread; any other status, or any exception,
 * reaches uploadFailed along with the error text.
 */
package ru.pelraro.mrgservice;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Отправка пакетов на сервер MRGS. Пакет: {GET: MRGSMap, POST: MRGSMap, SENDING_PARAMS: MRGSMap}.
 * GET уходит в строке запроса, POST - в теле запроса. Ответ получают зарегистрированные делегаты.
 */
public class MRGSTransferManager {
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String answer, MRGSMap packet);

        void uploadFailed(MRGSMap getParams, String errorText, MRGSMap packet);
    }

    /**
     * Copy-on-write, so a delegate can be added while a delivery loop iterates; each loop sees a
     * snapshot of the list.
     */
    private static final List<MRGSTransferManagerDelegate> delegates = new CopyOnWriteArrayList<>();

    public static void addDelegate(MRGSTransferManagerDelegate delegate) {
        // Adding the same delegate again has no effect, so it is never notified twice for one
        // packet.
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public static void addToSendingBuffer(final MRGSMap packet) {
        // A packet sent while no host is set is logged and dropped, not kept for later.
        final MRGService.MRGSHost host = MRGService.getMRGSHost();
        if (host == null) {
            MRGSLog.error("MRGSTransferManager: no host in settings, packet is not sent: " + packet);
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                upload(host.getAPI(), packet);
            }
        });
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /* package */ static void send(String action, MRGSMap postParams) {
        addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", action))
                .addObject("POST", postParams));
    }

    private static void upload(String api, final MRGSMap packet) {
        // A missing or non-map GET or POST entry is treated as an empty map, so the upload still
        // goes out.
        final MRGSMap getParams = packet.get("GET") instanceof MRGSMap ? (MRGSMap) packet.get("GET") : new MRGSMap();
        final MRGSMap postParams = packet.get("POST") instanceof MRGSMap ? (MRGSMap) packet.get("POST") : new MRGSMap();
        String errorText;
        try {
            final MRGSRestClient client = new MRGSRestClient(api + "?" + MRGS.formatForHTTP(getParams, null));
            client.setBody(MRGS.formatForHTTP(postParams, null));
            // POST is used even for packets that have no POST part.
            client.Execute(MRGSRestClient.RequestMethod.POST);
            // Only 200 counts as success; a 204, for example, is reported to uploadFailed as "HTTP
            // 204: ...".
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final String answer = client.getResponse();
                MRGSLog.vp("MRGSTransferManager answer: " + answer);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (MRGSTransferManagerDelegate delegate : delegates) {
                            delegate.uploadFinished(answer, packet);
                        }
                    }
                });
                // Returning here keeps the failure path below from also running.
                return;
            }
            errorText = "HTTP " + client.getResponseCode() + ": " + client.getResponse();
        } catch (Exception e) {
            // Any exception, including a timeout or a malformed URL, is reduced to its toString
            // text.
            errorText = String.valueOf(e);
        }
        MRGSLog.error("MRGSTransferManager upload failed: " + errorText);
        // Copied into a final local so the anonymous Runnable can capture it.
        final String error = errorText;
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                for (MRGSTransferManagerDelegate delegate : delegates) {
                    delegate.uploadFailed(getParams, error, packet);
                }
            }
        });
    }
}
