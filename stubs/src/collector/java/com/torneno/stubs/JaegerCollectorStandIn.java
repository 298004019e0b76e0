// Stand-in for a Jaeger collector: a gRPC server on a loopback port that serves the Jaeger api_v2
// CollectorService.PostSpans call and keeps each span it receives (operation name and tags) for its
// caller to read. Used by the tests and the example only.
package com.torneno.stubs;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.exporter.jaeger.proto.api_v2.Collector;
import io.opentelemetry.exporter.jaeger.proto.api_v2.CollectorServiceGrpc;
import io.opentelemetry.exporter.jaeger.proto.api_v2.Model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JaegerCollectorStandIn implements AutoCloseable {

  /** A span as the collector received it. */
  public static final class ReceivedSpan {
    private final String operationName;
    private final Map<String, String> tags;

    ReceivedSpan(String operationName, Map<String, String> tags) {
      this.operationName = operationName;
      this.tags = Collections.unmodifiableMap(tags);
    }

    public String getOperationName() {
      return operationName;
    }

    /** Each tag's value as text, whatever its Jaeger type. */
    public Map<String, String> getTags() {
      return tags;
    }

    @Override
    public String toString() {
      return operationName + " " + tags;
    }
  }

  private final List<ReceivedSpan> spans = new CopyOnWriteArrayList<>();
  private final Server server;

  private JaegerCollectorStandIn() throws IOException {
    server = NettyServerBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .addService(new CollectorServiceGrpc.CollectorServiceImplBase() {
          @Override
          public void postSpans(Collector.PostSpansRequest request,
              StreamObserver<Collector.PostSpansResponse> responseObserver) {
            for (Model.Span span : request.getBatch().getSpansList()) {
              Map<String, String> tags = new LinkedHashMap<>();
              for (Model.KeyValue tag : span.getTagsList()) {
                tags.put(tag.getKey(), valueOf(tag));
              }
              spans.add(new ReceivedSpan(span.getOperationName(), tags));
            }
            responseObserver.onNext(Collector.PostSpansResponse.getDefaultInstance());
            responseObserver.onCompleted();
          }
        })
        .build()
        .start();
  }

  /** Starts a collector on a free loopback port. */
  public static JaegerCollectorStandIn start() throws IOException {
    return new JaegerCollectorStandIn();
  }

  public int getPort() {
    return server.getPort();
  }

  /** The spans received so far, in the order they came. */
  public List<ReceivedSpan> getSpans() {
    return new ArrayList<>(spans);
  }

  @Override
  public void close() {
    server.shutdownNow();
  }

  private static String valueOf(Model.KeyValue tag) {
    switch (tag.getVType()) {
      case BOOL:
        return String.valueOf(tag.getVBool());
      case INT64:
        return String.valueOf(tag.getVInt64());
      case FLOAT64:
        return String.valueOf(tag.getVFloat64());
      // A BINARY tag also lands here and reads its string field rather than its bytes.
      default:
        return tag.getVStr();
    }
  }
}
