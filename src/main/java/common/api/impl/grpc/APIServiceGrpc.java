/*
 * Binds the single unary gRPC method "call" of service api.APIService, which takes a
 * GRPCAPI.APIRequest and returns a GRPCAPI.APIResponse. METHOD_CALL is the one descriptor used by
 * every path: the three client stubs (async, blocking and future) open calls with it, and the
 * server base class registers it in bindService. On the server side, a subclass overrides call,
 * and bindService routes incoming calls through MethodHandlers, which dispatches on METHODID_CALL
 * back to that override. The service descriptor is built lazily, once, under double-checked
 * locking.
 */
package common.api.impl.grpc;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

public final class APIServiceGrpc {

  private APIServiceGrpc() {}

  /**
   * METHOD_CALL repeats this name as a literal rather than reading this constant, so renaming the
   * service means changing both.
   */
  public static final String SERVICE_NAME = "api.APIService";

  // Static method descriptors that strictly reflect the proto.
  public static final io.grpc.MethodDescriptor<GRPCAPI.APIRequest,
      GRPCAPI.APIResponse> METHOD_CALL =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "api.APIService", "call"),
          io.grpc.protobuf.ProtoUtils.marshaller(GRPCAPI.APIRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GRPCAPI.APIResponse.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static APIServiceStub newStub(io.grpc.Channel channel) {
    return new APIServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static APIServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    return new APIServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
   */
  public static APIServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    return new APIServiceFutureStub(channel);
  }

  /**
   * Server base class. Its default call replies with an UNIMPLEMENTED status, so a real service
   * must subclass it and override call.
   */
  public static abstract class APIServiceImplBase implements io.grpc.BindableService {

    public void call(GRPCAPI.APIRequest request,
        io.grpc.stub.StreamObserver<GRPCAPI.APIResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_CALL, responseObserver);
    }

    /**
     * Declared final so subclasses cannot change the wiring. MethodHandlers receives this instance
     * and METHODID_CALL, so each incoming unary call ends in this object's call method.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            METHOD_CALL,
            asyncUnaryCall(
              new MethodHandlers<
                GRPCAPI.APIRequest,
                GRPCAPI.APIResponse>(
                  this, METHODID_CALL)))
          .build();
    }
  }

  /**
   * Async stub. AbstractStub calls build to make the modified copies that its with... option
   * methods return, so each stub class overrides build to return its own type.
   */
  public static final class APIServiceStub extends io.grpc.stub.AbstractStub<APIServiceStub> {
    private APIServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private APIServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected APIServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new APIServiceStub(channel, callOptions);
    }

    /**
     * Returns at once; the reply or the failure is delivered later to responseObserver.
     */
    public void call(GRPCAPI.APIRequest request,
        io.grpc.stub.StreamObserver<GRPCAPI.APIResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_CALL, getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking stub: each call holds the calling thread until the server answers.
   */
  public static final class APIServiceBlockingStub extends io.grpc.stub.AbstractStub<APIServiceBlockingStub> {
    private APIServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private APIServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected APIServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new APIServiceBlockingStub(channel, callOptions);
    }

    /**
     * gRPC reports a failed call by throwing StatusRuntimeException here rather than returning a
     * response.
     */
    public GRPCAPI.APIResponse call(GRPCAPI.APIRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_CALL, getCallOptions(), request);
    }
  }

  public static final class APIServiceFutureStub extends io.grpc.stub.AbstractStub<APIServiceFutureStub> {
    private APIServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private APIServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected APIServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new APIServiceFutureStub(channel, callOptions);
    }

    /**
     * The returned ListenableFuture completes with the response, or fails with the call's error
     * status.
     */
    public com.google.common.util.concurrent.ListenableFuture<GRPCAPI.APIResponse> call(
        GRPCAPI.APIRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_CALL, getCallOptions()), request);
    }
  }

  /**
   * invoke switches on this id. Each method added to the service would need its own distinct id
   * and case.
   */
  private static final int METHODID_CALL = 0;

  /**
   * Implements all four gRPC handler shapes so one class can serve any call type. Only the unary
   * path is reached, because bindService registers just METHOD_CALL with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final APIServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(APIServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_CALL:
          serviceImpl.call((GRPCAPI.APIRequest) request,
              (io.grpc.stub.StreamObserver<GRPCAPI.APIResponse>) responseObserver);
          break;
        default:
          // Reached only if a MethodHandlers was built with an id that has no case above.
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point. The service has no streaming methods, so any call here throws.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the proto file descriptor as the schema of the service descriptor, so tools that
   * inspect services can see the message types.
   */
  private static final class APIServiceDescriptorSupplier implements io.grpc.protobuf.ProtoFileDescriptorSupplier {
    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return GRPCAPI.getDescriptor();
    }
  }

  /**
   * volatile is required for the double-checked locking below to publish a fully built descriptor
   * to other threads.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Reads the volatile field once into a local, so once the descriptor exists the fast path
    // skips the lock.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (APIServiceGrpc.class) {
        result = serviceDescriptor;
        // Checked again under the lock, so only the first thread to arrive builds the descriptor;
        // later threads reuse it.
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new APIServiceDescriptorSupplier())
              .addMethod(METHOD_CALL)
              .build();
        }
      }
    }
    return result;
  }
}
