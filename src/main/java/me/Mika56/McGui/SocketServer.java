/*
 * TCP server that accepts connections on its own thread and keeps a list of per-connection
 * workers, used to broadcast lines to those marked as logged in. Construction starts the thread
 * immediately; run binds the port and loops on accept until stop closes the socket. Adding,
 * removing and broadcasting all lock the server object, so they never interleave.
 */
package me.Mika56.McGui;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class SocketServer implements Runnable
{
	protected int          serverPort = 62484;
    protected McGui plugin   = null;
    protected ServerSocket serverSocket = null;
    protected boolean      isStopped    = true;
    protected Thread       runningThread= null;
    protected Vector<WorkerRunnable> _tabClients = new Vector<WorkerRunnable>();
    protected int	             _nbClients	 = 0;
 
    public SocketServer(int port, McGui plugin) {
        this.serverPort = port;
        this.plugin     = plugin;
        start();
    }
 
    // Socket Server Thread
    public void run() {
        synchronized(this) {
            this.runningThread = Thread.currentThread();
            this.isStopped		= false;
        }
        // If binding fails, the catch block returns, but the finally block still runs; its loop
        // then sees a null socket and exits at once.
        try {
			this.serverSocket = new ServerSocket(this.serverPort);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
        finally {
        	while (this.serverSocket != null && !isStopped()) { // null: the port could not be bound
        		Socket clientSocket = null;
        		try {
        			// stop closes this socket from another thread, which makes accept throw;
        			// isStopped then tells that shutdown apart from a real error.
        			clientSocket = this.serverSocket.accept();
        			// Passing false keeps Nagle's algorithm on, so small writes may be coalesced
        			// before sending.
        			clientSocket.setTcpNoDelay(false);
        		} catch (IOException e) {
        			if(isStopped()) {
        				return;
        			}
        			e.printStackTrace();
        		}
        		new WorkerRunnable(
        				clientSocket, this);

        	}
		}
    }  
    
    /**
     * Synchronized so the accept thread sees the flag that stop sets on another thread.
     */
    private synchronized boolean isStopped() {
        return this.isStopped;
    }
 
    public synchronized void stop(){
        this.isStopped = true;
        try {
            if (this.serverSocket != null) this.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
 
    public synchronized void start(){
        new Thread(this).start();
    }
    
    /**
     * The returned index is the worker's position at insertion time and shifts if an earlier
     * worker is removed.
     */
    public synchronized int addClient(WorkerRunnable worker) {
    	_nbClients++;
    	_tabClients.addElement(worker);
    	return _tabClients.size()-1;
    }
    
    public synchronized void sendAll(String message) {
    	for (int i=0; i<_tabClients.size(); i++) {
    		WorkerRunnable worker = _tabClients.elementAt(i);
    		// Workers whose isLogged is false receive nothing.
    		if (worker.isLogged) worker.sendPacket(message);
    	}
    }
    
    public synchronized Vector<WorkerRunnable> getAllClients() {
    	// Returns the live vector itself, so later adds and removals show through it.
    	return _tabClients;
    }
    
    public synchronized void delClient(WorkerRunnable worker) {
    	_nbClients--;
    	_tabClients.removeElement(worker);
    }
}
