/*
 * Checks that NThriftClient closes a client whose call fails. A subclass records every client it
 * creates. The call runs once against a listening local socket and throws TException. The test
 * then checks that excute returned null and that the first client's transport is no longer open.
 */
package common.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import common.api.impl.thrift.APIService;
import common.api.impl.thrift.NThriftClient;
import common.api.impl.thrift.NThriftFunction;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.junit.Test;

public class NThriftClientTest {

    @Test
    public void clientWhoseCallFailsIsClosed() throws Exception {
        List<APIService.Client> opened = new ArrayList<>();
        NThriftClient<APIService.Client> helper = new NThriftClient<APIService.Client>("test") {
            @Override
            protected APIService.Client onCreateClient(TProtocol protocol) {
                APIService.Client client = new APIService.Client(protocol);
                opened.add(client);
                return client;
            }
        };
        // Zero retries means only one client is created and tried.
        helper.RETRY = 0;
        // The server socket gives the client a real port to connect to. It never answers, because
        // the call fails on its own.
        try (ServerSocket server = new ServerSocket(0)) {
            helper.init("127.0.0.1", server.getLocalPort());
            assertNull(helper.excute(new NThriftFunction<APIService.Client, Object>() {
                @Override
                public Object run(APIService.Client client) throws TException {
                    throw new TException("broken connection");
                }
            }));
        }
        // The client opened for the failed call has had its transport closed.
        assertFalse(opened.get(0).getInputProtocol().getTransport().isOpen());
    }
}
