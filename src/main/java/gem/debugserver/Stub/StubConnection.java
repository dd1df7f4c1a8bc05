/*
 * Turns memory reads and writes into one-line text requests, sends them over a lazily opened
 * socket and wraps the reply line in a response object. Every exchange goes through the
 * synchronized request, so concurrent callers never interleave lines on the shared socket. Any
 * failure logs, closes the socket and returns null, and the next request reconnects.
 */
package gem.debugserver.Stub;

import gem.debugserver.LOGGER;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemRead;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemWrite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The client of the debug stub on the target, over TCP: one text line a request and one a reply,
 * numbers in decimal. The socket is opened on the first request and again after a failure.
 */
public class StubConnection {
	
	private String _host;
	private int _port;
	private Socket _socket = null;
	private BufferedReader _in = null;
	private PrintWriter _out = null;
	
	public StubConnection(String host, int port) {
		_host = host;
		_port = port;
	}
	
	public ResponseMemRead request_MemRead(int address, int count) {
		// For example reading one cell at 100 sends "MR 100 1".
		String reply = request("MR " + address + " " + count);
		// Null means the exchange itself failed and was already logged; a refused request still
		// yields a response whose validated() is false.
		return (reply == null) ? null : new ResponseMemRead(reply);
	}
	
	public ResponseMemWrite request_MemWrite(int address, int[] cells) {
		// Writing {8, 16} at 200 sends "MW 200 8 16".
		StringBuilder line = new StringBuilder("MW " + address);
		for(int cell : cells) {
			line.append(" ").append(cell);
		}
		String reply = request(line.toString());
		return (reply == null) ? null : new ResponseMemWrite(reply);
	}
	
	private synchronized String request(String line) {
		try {
			if(_socket == null) {
				_socket = new Socket(_host, _port);
				_in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.US_ASCII));
				// Autoflush is on, so println sends the line before readLine blocks waiting for
				// the reply.
				_out = new PrintWriter(_socket.getOutputStream(), true, StandardCharsets.US_ASCII);
			}
			_out.println(line);
			String reply = _in.readLine();
			// A null line means the peer closed; it is turned into an IOException so the socket is
			// reset below.
			if(reply == null) throw new IOException("connection closed");
			return reply;
		}
		catch(IOException e) {
			LOGGER.error("Stub request '" + line + "' failed: " + e.getMessage());
			close();
			return null;
		}
	}
	
	public void close() {
		try {
			if(_socket != null) _socket.close();
		}
		catch(IOException e) {
			LOGGER.error("Failed to close the stub connection: " + e.getMessage());
		}
		// Only _socket is cleared; that alone makes the next request open a new socket and replace
		// _in and _out.
		_socket = null;
	}
}
