/*
 * A plain stand-in for the device that runs the script, not the device itself. It holds the data memory
 * as 32-bit cells (byte addresses, 4 bytes a cell), optionally loaded from a file of "address value" lines,
 * listens on the loopback address and answers the debug stub's requests, one text line each:
 *   MR address count          ->  MR address cell1 ... cellN
 *   MW address cell1 ... cellN ->  MW address N
 * and "ER reason" for an address that is not a cell inside its memory.
 * Run: java stubs/DeviceStub.java [port] [memory file]   (port 0 picks a free one; it prints the port)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class DeviceStub {
	
	private static final int[] _memory = new int[16384];
	
	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 0;
		if(args.length > 1) {
			for(String line : Files.readAllLines(Path.of(args[1]))) {
				String[] parts = line.trim().split("\\s+");
				if(parts.length == 2) _memory[Integer.parseInt(parts[0]) / 4] = Integer.parseInt(parts[1]);
			}
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("DeviceStub listening on port " + server.getLocalPort());
		while(true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}
	
	private static void serve(Socket client) {
		try(client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			String line;
			while((line = in.readLine()) != null) {
				out.println(answer(line.trim().split("\\s+")));
			}
		}
		catch(Exception e) {
			System.err.println("DeviceStub: " + e.getMessage());
		}
	}
	
	private static synchronized String answer(String[] request) {
		try {
			int address = Integer.parseInt(request[1]);
			boolean read = request[0].equals("MR");
			int count = read ? Integer.parseInt(request[2]) : request.length - 2;
			if(!read && !request[0].equals("MW")) return "ER unknown request " + request[0];
			if(address < 0 || address % 4 != 0 || count < 1 || address / 4 + count > _memory.length) {
				return "ER bad address " + address + " count " + count;
			}
			StringBuilder reply = new StringBuilder(request[0] + " " + address);
			if(!read) reply.append(" ").append(count);
			for(int i = 0; i < count; i++) {
				if(read) reply.append(" ").append(_memory[address / 4 + i]);
				else _memory[address / 4 + i] = Integer.parseInt(request[i + 2]);
			}
			return reply.toString();
		}
		catch(RuntimeException e) {
			return "ER malformed request";
		}
	}
}
