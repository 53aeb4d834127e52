/*
 * Serves the single gRPC call by turning each protobuf request into an APIRequest, finding its
 * handler in the container and replying through a GRPCResponder. A per-request ProcessState flag
 * is shared by the call handler, the responder and an optional timeout thread; the first respond,
 * respondText or respondJSON clears it, and later calls return without sending. Each request runs
 * in this order: before-request hook, then the routed or default handler, then, if no reply has
 * been sent, a watchdog that answers with an error after timeout milliseconds. Configuration,
 * container and hooks must be set before start.
 */
package common.api.impl.grpc;

import com.google.gson.Gson;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIInputConverter;
import common.api.APIRequest;
import common.api.APIRespActionHandler;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GRPCServer implements APIServer {
    private static final Gson GSON = new Gson();

    /**
     * Timeout in milliseconds (10000 = 10 s). A value of zero or less starts no watchdog, so a
     * request whose handler never replies stays open.
     */
    Long timeout = 10000L;
    Server server;
    APIContainer container;
    int port;
    String host = null;
    /**
     * One flag per request. It is true until the first reply is written.
     */
    private static class ProcessState {
        public boolean isProcessing;
    }

    private class GRPCResponder implements APIResponder {
        GRPCAPI.APIResponse.Builder builder;
        APIRequest req;
        StreamObserver<GRPCAPI.APIResponse> responseObserver;
        ProcessState state;
        /**
         * Ensures the after-request hook runs at most once per responder.
         */
        boolean mainProcessCompleted;

        public GRPCResponder(APIRequest req, StreamObserver<GRPCAPI.APIResponse> responseObserver, ProcessState state) {
            this.builder = GRPCAPI.APIResponse.newBuilder();
            this.req = req;
            this.responseObserver = responseObserver;
            this.state = state;
            this.mainProcessCompleted = false;
        }

        @Override
        public void respond(APIResponse resp) {
            // The flag is set before the hook runs, so a respond call made from inside the hook
            // skips this block and goes on to send. Because the hook runs before the state check,
            // it can fire even when the request was already answered by respondText or
            // respondJSON.
            if (!mainProcessCompleted && afterRequestHandler != null) {
                mainProcessCompleted = true;
                afterRequestHandler.handle(req, this, resp);
            }
            // Drops duplicate replies, for example a timeout arriving after the handler has
            // answered, so onNext and onCompleted run once per call.
            if (!state.isProcessing) return;
            state.isProcessing = false;

            // The status is mapped by its numeric value to the proto enum. Gson turns null data
            // into the text "null".
            builder.setStatus(GRPCAPI.Status.forNumber(resp.getStatus().value))
                    .setContent(GSON.toJson(resp.data));
            if (resp.message != null) builder.setMessage(resp.message);
            if (resp.total != null) builder.setTotal(resp.total);

            // startTime is in nanoseconds. Integer division gives whole microseconds, and dividing
            // by 1000.0 gives milliseconds with three decimals: 2,345,678 ns becomes 2345 µs,
            // which becomes "2.345 ms".
            long time = (System.nanoTime() - (long) req.getAttribute("startTime")) / 1000;
            // Set on resp before headers are copied, so the timing header goes out with the
            // handler's own headers.
            resp.setHeader("X-Execution-Time", (time / 1000.0) + " ms");
            builder.putAllHeaders(resp.headers);
            // Connection data is echoed back only when the request is a GRPCAPIRequest, since an
            // input converter may produce another APIRequest type.
            if (req instanceof GRPCAPIRequest) {
                Map<String, String> permanentData = ((GRPCAPIRequest) req).permanentData;
                if (permanentData != null && !permanentData.isEmpty())
                    builder.putAllPermanentData(permanentData);
            }
            GRPCAPI.APIResponse apiResp = builder.build();
            responseObserver.onNext(apiResp);
            responseObserver.onCompleted();
        }

        @Override
        public void respondText(String text) {
            // Always replies with status OK and the raw text, and does not run the after-request
            // hook.
            if (!state.isProcessing) return;
            builder.setStatus(GRPCAPI.Status.forNumber(APIStatus.OK.value)).setContent(text);
            if (req instanceof GRPCAPIRequest)
                builder.putAllPermanentData(((GRPCAPIRequest) req).permanentData);
            state.isProcessing = false;
            long time = (System.nanoTime() - (long) req.getAttribute("startTime")) / 1000;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Execution-Time", (time / 1000.0) + " ms");
            builder.putAllHeaders(headers);
            GRPCAPI.APIResponse apiResp = builder.build();
            responseObserver.onNext(apiResp);
            responseObserver.onCompleted();
        }

        @Override
        public void respondJSON(Object jsonObj) {
            if (!state.isProcessing) return;
            // Like respondText, but the body is the Gson serialization of jsonObj.
            builder.setStatus(GRPCAPI.Status.forNumber(APIStatus.OK.value)).setContent(GSON.toJson(jsonObj));
            if (req instanceof GRPCAPIRequest)
                builder.putAllPermanentData(((GRPCAPIRequest) req).permanentData);
            state.isProcessing = false;
            long time = (System.nanoTime() - (long) req.getAttribute("startTime")) / 1000;
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Execution-Time", (time / 1000.0) + " ms");
            builder.putAllHeaders(headers);
            GRPCAPI.APIResponse apiResp = builder.build();
            responseObserver.onNext(apiResp);
            responseObserver.onCompleted();
        }
    }

    private class MessageHandler extends APIServiceGrpc.APIServiceImplBase {
        @Override
        public void call(GRPCAPI.APIRequest request, StreamObserver<GRPCAPI.APIResponse> responseObserver) {
            // A configured converter takes over building the APIRequest. Without one, the proto is
            // wrapped directly.
            APIRequest req = inputConverter != null?inputConverter.convert(request):new GRPCAPIRequest(request);
            // Stored as a boxed Long; each responder unboxes it to compute X-Execution-Time, so
            // this attribute must exist before any reply.
            req.putAttribute("startTime", System.nanoTime());
            APIActionHandler actionHandler = container.getActionHandler(req);
            ProcessState state = new ProcessState();
            state.isProcessing = true;
            GRPCResponder responder = new GRPCResponder(req, responseObserver, state);

            // The hook may answer through the responder itself. That clears isProcessing, and the
            // action handler below is then skipped.
            if (beforeRequestHandler != null) beforeRequestHandler.handle(req, responder);
            if (actionHandler == null) actionHandler = defaultHandler;
            if (state.isProcessing) {
                actionHandler.handle(req, responder);
            }
            // The watchdog starts only when the handler returned without replying, as an
            // asynchronous handler would. It uses one thread per such request, which sleeps for
            // timeout milliseconds.
            if (state.isProcessing && timeout > 0) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(timeout);
                            // If the handler answers between this check and respond, the
                            // isProcessing guard inside respond drops the error reply.
                            if (state.isProcessing)
                                responder.respond(new APIResponse(APIStatus.ERROR, "Request timeout. Try again later."));
                        } catch (InterruptedException e) {
                            // End this sub thread
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Optional hooks, all null until set. MessageHandler reads them on each request, so changes
     * apply to later calls.
     */
    APIActionHandler beforeRequestHandler = null;
    APIRespActionHandler afterRequestHandler = null;
    APIActionHandler defaultHandler = null;
    APIInputConverter inputConverter = null;

    public GRPCServer() {

    }

    @Override
    public void setConfiguration(String host, int port) {
        this.port = port;
        this.host = host;
    }

    @Override
    public void setContainer(APIContainer container) {
        this.container = container;
    }

    @Override
    public void start() throws IOException {
        // A port of 0 means setConfiguration was not called with a real port, so start refuses to
        // run.
        if (this.port == 0) throw new IOException("Must config <port> before start server.");
        this.server = ServerBuilder.forPort(this.port).addService(new MessageHandler()).build();
        this.server.start();
        System.out.println("[GRPC API Server] Start new instance at port " + this.port);
        // start itself returns at once; this thread waits until the server shuts down.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GRPCServer.this.server.awaitTermination();
                } catch (InterruptedException e) {}
            }
        }).start();
    }

    @Override
    public int startRandomPort() {
        while (true) {
            try {
                // Math.random() * 50000 truncates to 0–49999, giving ports 15000–64999.
                this.port = 15000 + (int)(Math.random() * 50000);
                // If start fails, for example because the port is busy, the exception is swallowed
                // and a new port is tried. The loop runs until one start succeeds.
                this.server = ServerBuilder.forPort(this.port).addService(new MessageHandler()).build();
                this.server.start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GRPCServer.this.server.awaitTermination();
                        } catch (InterruptedException e) {}
                    }
                }).start();
                System.out.println("[GRPC API Server] Start new instance at port " + this.port);
                return this.port;
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void setBeforeRequest(APIActionHandler actionHandler) {
        this.beforeRequestHandler = actionHandler;
    }

    @Override
    public void setAfterRequest(APIRespActionHandler actionHandler) {
        this.afterRequestHandler = actionHandler;
    }

    @Override
    public void setDefaultHandler(APIActionHandler actionHandler) {
        this.defaultHandler = actionHandler;
    }

    @Override
    public void setInputConverter(APIInputConverter converter) {
        this.inputConverter = converter;
    }

    /**
     * Read on each request, so a new value applies only to requests that arrive afterwards.
     */
    @Override
    public void setTimeout(Long time) {
        this.timeout = time;
    }

    @Override
    public Long getTimeout() {
        return this.timeout;
    }

}
