/*
 * Counts active users under a private monitor so that a closer can wait for them. addCount and
 * reduceCount change the count, and setClose marks the counter as closing. lockCount then waits up
 * to 1888 ms for a notify, which comes from reduceCount once the count drops to zero after
 * setClose, or from resetCount.
 */
package com.jalrafen.sdk.support.data.db.basedata;

public class CountLocked {
	private static CountLocked ins = null;
	private  int count = 0;
	private  byte[] lock = new byte[0];
	private boolean close = false;
	public CountLocked(){
		close = false;
		count = 0;
	}
	public  void addCount(){
		synchronized (lock) {
			count++;
		}
	}
	public void reduceCount(){
		synchronized (lock) {
			count--;
			if (count <= 0 && close){
				lock.notify();
			}
		}
	}
	public int getCount(){
		 synchronized (lock) {
			 return count;
		}
	}
	public void resetCount(){
		synchronized (lock) {
			count =0;
			close = false;
			lock.notify();
		}
	}
	public boolean isClose() {
		return close;
	}
	public void setClose(){
		close = true; 
	}
	public void lockCount(){
		try {
			synchronized (lock) {
			lock.wait(1888);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
}
