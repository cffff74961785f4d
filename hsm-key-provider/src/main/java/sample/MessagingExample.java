/*
 * Runs an Avro IPC server and client for DepositGroupProtocol in one process, over Netty on local
 * port 65111. main checks for two arguments, starts the server, builds a client proxy, sends a
 * DepositGroupRequest carrying both arguments and then a DeleteStatusChange, and prints each
 * reply. It closes the client first and the server last. The responder answers joinGroup with a
 * fixed deposit group and one server record. The static server field is the only state shared by
 * startServer and main.
 */
package sample;

import clouderakp.avro.DeleteStatusChange;
import clouderakp.avro.DeleteStatuses;
import clouderakp.avro.DeleteStatusesRequest;
import clouderakp.avro.Deposit;
import clouderakp.avro.DepositGroup;
import clouderakp.avro.DepositGroupProtocol;
import clouderakp.avro.DepositGroupRequest;
import clouderakp.avro.DepositGroupResponse;
import clouderakp.avro.Deposits;
import clouderakp.avro.DepositsRequest;
import clouderakp.avro.PutDeleteStatusResponse;
import clouderakp.avro.PutDeleteStatusesResponse;
import clouderakp.avro.PutDepositRequest;
import clouderakp.avro.PutDepositResponse;
import clouderakp.avro.PutDepositsResponse;
import clouderakp.avro.UpdateServerRequest;
import clouderakp.avro.UpdateServerResponse;

import com.wellerix.keytrustee.entity.ServerState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.Server;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.avro.util.Utf8;

public class MessagingExample {
    /**
     * Set by startServer and closed at the end of main, so startServer must run before that close.
     */
    private static Server server;

    /**
     * SpecificResponder sends each incoming message to the method here with the same name.
     */
    public static class DepositGroupProtocolImpl implements DepositGroupProtocol {
        @Override
        public DepositGroupResponse joinGroup(DepositGroupRequest joinRequest) throws AvroRemoteException {
            CharSequence name = joinRequest.getName();
            System.out.println("Received DepositGroupRequest for [" + name + "].");
            DepositGroup depositGroup = new DepositGroup();
            // Most values in the reply are fixed: the same uuid, seqnum 1 and a single attribute
            // mapping key1 to val1. Only the name and the creation time vary.
            depositGroup.setUuid("hnawe9hf8h23r");
            depositGroup.setName(name);
            // The creation time is in milliseconds since the epoch, taken when the request is
            // handled.
            depositGroup.setCreatetime(new Date().getTime());
            depositGroup.setSeqnum(1);

            Map<CharSequence, CharSequence> attributes = new HashMap<CharSequence, CharSequence>();
            attributes.put("key1", "val1");

            depositGroup.setAttributes(attributes);

            DepositGroupResponse depositGroupResponse = new DepositGroupResponse();
            depositGroupResponse.setDepositGroup(depositGroup);

            new com.wellerix.keytrustee.entity.Server("400078", "keyserver.example", "1234", ServerState.NORMAL);
            // Hostname, port and uuid are all strings in this Avro record.
            clouderakp.avro.Server server1 = new clouderakp.avro.Server();
            server1.setPort("1234");
            server1.setHostname("keyserver.example");
            server1.setUuid("400078");

            // The reply's server list holds exactly this one entry.
            List<clouderakp.avro.Server> servers = new ArrayList<clouderakp.avro.Server>();

            servers.add(server1);
            depositGroupResponse.setServers(servers);

            return depositGroupResponse;
        }

        @Override
        public UpdateServerResponse updateServer(UpdateServerRequest serverUpdate) throws AvroRemoteException {
            return null;
        }

        @Override
        public Deposits getDeposits(DepositsRequest depositsRequest) throws AvroRemoteException {
            return null;
        }

        @Override
        public DeleteStatuses getStatuses(DeleteStatusesRequest statusRequest) throws AvroRemoteException {
            return null;
        }

        @Override
        public PutDeleteStatusesResponse putDeleteStatuses(DeleteStatuses deleteDeposits) throws AvroRemoteException {
            return null;
        }

        @Override
        public PutDepositResponse putDeposit(PutDepositRequest depositrequest) throws AvroRemoteException {
            return null;
        }

        @Override
        public PutDepositsResponse putDeposits(Deposits deposits) throws AvroRemoteException {
            return null;
        }

        @Override
        public PutDeleteStatusResponse putDeleteStatus(DeleteStatusChange deleteStatusChange) throws AvroRemoteException {
            return null;
        }
    }

    private static void startServer() throws IOException {
        // NettyServer binds and starts listening when it is constructed, so the client in main can
        // connect as soon as this returns.
        server = new NettyServer(new SpecificResponder(
                DepositGroupProtocol.class,
                new DepositGroupProtocolImpl()),
                new InetSocketAddress(65111));
    }

    public static void main(String[] args) throws IOException {
        // Exactly two arguments are required: the first becomes the request name and the second
        // the encrypted name.
        if (args.length != 2) {
            System.out.println("Usage: <name> <password>");
            // Exiting here happens before startServer, so there is nothing to close yet.
            System.exit(1);
        }
        System.out.println("Starting server");
        startServer();
        System.out.println("Server started");

        // The transceiver connects when it is constructed, so it relies on the server already
        // listening on the same port.
        NettyTransceiver client =	new NettyTransceiver(new InetSocketAddress(65111));
        // The proxy turns each interface call into an Avro request over the transceiver and blocks
        // until the reply arrives.
        DepositGroupProtocol proxy = SpecificRequestor.getClient(DepositGroupProtocol.class, client);
        System.out.println("Client built, got proxy");

        DepositGroupRequest depositGroupRequest = new DepositGroupRequest();
        // Utf8 is Avro's string type, and joinGroup copies this name into the deposit group it
        // returns.
        depositGroupRequest.setName(new Utf8(args[0]));
        depositGroupRequest.setEncryptedName(new Utf8(args[1]));

        System.out.println("Calling proxy.send with message:  " + depositGroupRequest.toString());
        // joinGroup runs on the server side of this same process, so its "Received" line prints
        // before this result.
        System.out.println("Result: " + proxy.joinGroup(depositGroupRequest));

        DeleteStatusChange deleteStatusChange = new DeleteStatusChange();

        Deposit depositToDelete = new Deposit();
        // Only the deposit's name is set before the change is sent.
        depositToDelete.setName("jello");
        deleteStatusChange.setDeposit(depositToDelete);
        System.out.println("Result: " + proxy.putDeleteStatus(deleteStatusChange));

        // cleanup
        client.close();
        // The server is closed after the client, so the client's connection has ended before the
        // server shuts down.
        server.close();
    }
}
