package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIResponseHandler;
import common.api.APIStatus;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class WSGateway extends WSServer {
    /**
     * Mutable holder that lets the anonymous reply handlers in register count replies, which a
     * local int could not do.
     */
    private static class Counter {
        public int value = 0;

        public void increment() {
            value++;
        }
    }

    public static void register(List<String> resources, String gatewayHost, int gatewayPort, final String host, final int port) throws URISyntaxException {
        WSRawClient client = new WSRawClient(new URI("ws://" + gatewayHost + ":" + gatewayPort));
        int total = resources.size();
        Counter loaded = new Counter();
        for (String res : resources) {
            WSRequest req = new WSRequest(null);
            req.resource = res;
            req.params.put("uri", "ws://" + host + ":" + port);
            client.callAsync(req, new APIResponseHandler() {
                @Override
                public void handle(APIResponse response) {
                    System.out.println("[Gateway info] Registration result: " + GSON.toJson(response));
                    loaded.increment();
                    if (loaded.value >= total) {
                        client.close();
                    }
                }
            });
        }
    }

    private static final Gson GSON = new Gson();
    private static final Logger LOGGER = Logger.getLogger(WSGateway.class);

    //only for registration of proxied API
    private final WSAPIRegistration regServer;
    private final Map<String, String> resourceMapping;

    /**
     * Forwards requests to one backend over its own persistent WSRawClient and relays the
     * backend's reply through the original responder.
     */
    private class WSAPIRouter implements APIActionHandler {
        private final WSRawClient client;
        private String uri;

        public WSAPIRouter(String uri) throws URISyntaxException {
            this.uri = uri;
            client = new WSRawClient(new URI(uri));
        }

        @Override
        public void handle(final APIRequest req, final APIResponder responder) {
            client.callAsync(req, new APIResponseHandler() {
                @Override
                public void handle(APIResponse response) {
                    // When forwarding, WSRawClient put its own callback key on the request, so the
                    // caller's key is restored here to let the caller match the reply; the cast
                    // expects a WSRequest, which is what the default input conversion produces.
                    response.callback = ((WSRequest) req).callback;
                    responder.respond(response);
                }
            });
        }
    }

    /**
     * @brief the registration server for proxied API.
     */
    private class WSAPIRegistration extends WSServer {
        private WSGateway proxyServer;

        public void setProxyServer(WSGateway server) {
            proxyServer = server;
        }

        /**
         * @brief contruct the server and set action handler.
         */
        public WSAPIRegistration(String host, int port, final APIContainer container) throws UnknownHostException {
            setConfiguration(host, port);
            setContainer(container);
            setDefaultHandler(new APIActionHandler() {
                private boolean processing = true;

                @Override
                public void handle(APIRequest req, APIResponder responder) {
                    System.out.println("[WebSocket API Gateway] Receive registration info: " + GSON.toJson(req));
                    try {
                        // The request's resource is the name to proxy and its uri parameter is the
                        // backend address; registering the same name again replaces the mapped
                        // address.
                        String uri = req.getParams("uri");
                        proxyServer.addProxyResource(req.getResource(), uri);
                        // The whole mapping is written out after every registration as the JSON
                        // object that the gateway constructor reads back.
                        PrintWriter writer = new PrintWriter("gateway.conf", "UTF-8");
                        writer.println(GSON.toJson(proxyServer.resourceMapping));
                        writer.close();
                        APIResponse r = new APIResponse();
                        r.status = APIStatus.OK;
                        r.message = "Register successfully.";
                        responder.respond(r);
                        processing = false;

                        LOGGER.info("Registration from " + req.getResource() + " = " + uri);
                    } catch (FileNotFoundException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    } catch (UnsupportedEncodingException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    } catch (URISyntaxException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }


                }
            });
        }
    }

    /**
     * @param host for the proxy API
     * @param port for the proxy API
     * @param regPort for the internal port of regsitration
     * @throws java.net.UnknownHostException
     */
    public WSGateway(String host, int port, int regPort) throws UnknownHostException, URISyntaxException {
        // The registration server listens on regPort of the same host and shares none of this
        // server's resources.
        setConfiguration(host, port);
        setContainer(new APIContainer());
        regServer = new WSAPIRegistration(host, regPort, new APIContainer());
        regServer.setProxyServer(this);
        resourceMapping = new ConcurrentHashMap<String, String>();

        // restore the previously registered resources, if any
        try (BufferedReader br = new BufferedReader(new FileReader("./gateway.conf"))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append(System.lineSeparator());
                line = br.readLine();
            }
            String everything = sb.toString();
            Map<String, String> init = GSON.fromJson(everything, resourceMapping.getClass());
            Set<Map.Entry<String, String>> entrySet = init.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                addProxyResource(entry.getKey(), entry.getValue());
            }
        } catch (FileNotFoundException e) {
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes the resource's empty action name to a new router and records the address; a malformed
     * uri throws before the container or the mapping changes.
     */
    private void addProxyResource(String resName, String uri) throws URISyntaxException {
        APIResource res = new APIResource(resName);
        res.setAction("", new WSAPIRouter(uri));

        container.addResource(res);

        resourceMapping.put(resName, uri);
    }

    /**
     * Each start blocks until its socket is bound, so if the registration port fails, the proxy
     * port is never opened.
     */
    @Override
    public void start() throws IOException {
        regServer.start();
        super.start();
    }

}
