/*
 * An asynchronous file logger. NLog.log adds the prefix to each message and passes it to a
 * LogThread. One LogThread is shared by every NLog built for the same directory. The LogThread
 * queues the message and starts a daemon runner if none is active. The runner wakes once a second
 * and writes out the whole queue when its 5-second countdown expires or the queue holds more than
 * 1000 entries. Each entry goes to a file for its own day, which can be split into parts of capped
 * size. After ten empty dumps in a row the runner closes the file and exits, and a later message
 * starts a new runner.
 */
package com.dorbeza.logtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NLog {
	
	/**
	 * The key is the directory's File.getPath. The first logSize given for a path stays in force,
	 * because later constructors reuse the existing LogThread.
	 */
	private static HashMap<String, LogThread> s_logMap = new HashMap<String, LogThread>();
	private static final String VERSION = "NLog Version 1.0.7";
	
	// debug code
	public static void main(String[] args) throws Exception {
		// Thread A skips ticks 20 to 150. That gap of about 130 seconds exceeds the runner's idle
		// limit, so the runner exits and a later message restarts it. Thread A never ends, which
		// keeps the JVM alive.
		final NLog log = new NLog("R:/test/log/NLog", 100);
		
		new Thread()
		{
			public void run()
			{
				int i = 0;
				while(true)
				{
					try {
						Thread.sleep(1000);
						i++;
						if (i >= 20 &&
							i <= 150) {
							continue;
						}
						
						log.log("現在時間A:" + System.currentTimeMillis());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		
		new Thread()
		{
			public void run()
			{
				int i = 0;
				while(i < 50)
				{
					try {
						Thread.sleep(500);
						i++;
						log.log("現在時間B:" + System.currentTimeMillis());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.out.println("B結束啦");
			}
		}.start();
		
	}
	
	static {
		System.out.println(VERSION);
	}
	
	/**
	 * The comparison is strictly greater, so 1000 queued entries wait for the timer and 1001
	 * trigger an early dump.
	 */
	private final int LogQueueDumpOutputSize = 1000;
	private final long LogOutputInterval = 5000; 
	
	class LogThread {
	
		private volatile boolean m_running = false;	//執行緒是否執行中

		private List<WriteData> m_queue             = new ArrayList<WriteData>(); 	// LOG 資料暫存佇列
		private final String m_logPath;												// 存放LOG的目錄位置
		private Thread m_runningThread;												// 執行續
		private FileProcess m_fileProcess;											// LOG記錄檔的IO物件
		final DateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
		final DateFormat HHMMSSFFF = new SimpleDateFormat("HH:mm:ss.SSS");
		private final long m_logSize;
		                                                                            
		LogThread(String logPath, long logSize) { 
			// A path given without a trailing slash gets the platform separator appended, so file
			// names can be concatenated directly.
			if (!logPath.endsWith("/") &&
					!logPath.endsWith("\\")) {
				logPath = logPath.concat(System.getProperty("file.separator"));
			}
			m_logPath = logPath;
			m_logSize = logSize;
			File f = new File(m_logPath);
			f.mkdirs();
		}
		
		// 確保執行續有在跑
		// 如果沒在跑的話會啟動新的執行緒
		private void go() {
			// Reading the volatile flag outside the lock keeps addLog from locking on every call.
			// The second check inside the lock stops two callers from both starting a runner.
			if (m_running == false) {
				synchronized(this) {
					if (m_running == false) {
						m_running = true;
						m_runningThread = new Thread(new LogRunner());
						m_runningThread.setDaemon(true);
						m_runningThread.start();
					}
				}
			}
		}

		// LOG記錄執行緒
		class LogRunner implements Runnable {
			@Override
			public void run() {
				// A fresh timer has base 0 and count 0, so isTimeout is already true and the first
				// dump happens after the first one-second sleep.
				CountdownTimer timer = new CountdownTimer();
				int boringCount = 0;
				try {
					do {
						if (m_running == false || Thread.currentThread().isInterrupted()) {
							return;
						}
						//等待秒數
						try {
							// An interrupt during the sleep ends the runner through the finally
							// block, which closes the file.
							Thread.sleep(1000); // 1 sec
						} catch(Exception ex) { return; }
						// timeout or queue too many
						if (timer.isTimeout() || queueAlmostExplode() ) {
							int count = dumpLog();
							if (count == 0) {
								boringCount++;
							} else {
								boringCount = 0;
							}
							// Rearming after every dump makes the next timed dump come about 6
							// seconds later, since the 5000 ms must be exceeded and is checked
							// once a second. Ten empty dumps therefore take roughly a minute.
							timer.setCountTimeMillis( LogOutputInterval );
						}
						if (boringCount >= 10) {
							return;
						}
					} while(true);
				} finally {
					// The flag is cleared before the queue is rechecked, so go() inside the lock
					// can start a replacement runner.
					m_running = false;
					if (m_fileProcess != null) {
						m_fileProcess.close();
					}
					// An entry added after the last dump found the flag still set, so it gets a new
					// runner here.
					synchronized(m_queue) {
						if (!m_queue.isEmpty()) go();
					}
				}
			}
		}
		// 判斷 LOG 佇列是否超量
		private boolean queueAlmostExplode() {
			synchronized(m_queue) {
				return m_queue.size() > LogQueueDumpOutputSize;
			}
		}
		// 一次性記錄 LOG 紀錄
		private int dumpLog() {
			List<WriteData> tmp = null;
			synchronized(m_queue) {
				// The queue is swapped under the lock so that callers can keep adding entries
				// while this thread does file IO without holding it.
				tmp = m_queue;
				m_queue = new ArrayList<WriteData>();
			}
			int size = 0;
			if (tmp != null) {
				size = tmp.size();
				if (m_fileProcess != null) {
					// An existing writer is reopened if its part has grown past the cap or if a
					// previous runner closed it on exit.
					if (m_fileProcess.checkLogFileSizeTooBig() || m_fileProcess.isClosed()) {
						m_fileProcess.makeIOObject();
					}
				}
				for(int i=0; i<size; i++) {
					WriteData data = tmp.get(i);
					// The day comes from each entry's enqueue time, so an entry queued at 23:59:59
					// goes to that day's file even if it is written after midnight.
					String yyyymmdd = YYYYMMDD.format(data.LogTime);
					if (m_fileProcess == null) {
						m_fileProcess = new FileProcess(yyyymmdd, m_logSize);
					} else {
						if (m_fileProcess.checkYmdChanged(yyyymmdd)) {
							m_fileProcess.setYmd(yyyymmdd);
							m_fileProcess.makeIOObject();
						}
					}
					m_fileProcess.write(HHMMSSFFF.format(data.LogTime));
					m_fileProcess.write(data.Message);
					m_fileProcess.write("\r\n");
					// Flushing after each entry puts every line on disk before the next one is
					// written.
					m_fileProcess.flush();
				}
			}
			return size;
		}
		// 新增要記錄到 LOG 檔的資料
		public void addLog(String msg) {
			WriteData wd = new WriteData(msg);
			synchronized(m_queue) {
				m_queue.add(wd);
			}
			go();
		}

		class WriteData {
			final Date LogTime = new Date();
			final String Message;
			WriteData(String msg) {
				Message = msg;
			}
		}
		
		class FileProcess {
			String m_ymd;
			FileWriter fw;
			FileInputStream fi;
			boolean m_isClosed = true;
			
			private long m_logFileMaxSize = 0;
			FileProcess(String ymd, long mb) {
				// The constructor argument is in megabytes, so 100 gives 104,857,600 bytes. Zero
				// or a negative value turns splitting off.
				m_logFileMaxSize = mb * 1024*1024;
				setYmd(ymd);
				makeIOObject();
			}
			public boolean isClosed() {
				return m_isClosed;
			}
			public void setYmd(String ymd) {
				m_ymd = ymd;
			}
			public void makeIOObject() {
				close();// 先關閉現有的IO物件
				File f = null;
				// m_logPath already ends with a separator, so this prefix ends with two.
				String mainPath = m_logPath.concat(System.getProperty("file.separator"));
				// 分割檔
				if (m_logFileMaxSize > 0) {
					String path;
					int count = 0;
					long s = 0;
					// The loop probes yyyyMMdd_part0.log, _part1.log and so on, and stops at the
					// first part that is missing or not over the cap. For example, with a 100 MB
					// cap, a 120 MB part0 and a 30 MB part1, it reuses part1.
					do {
						path = mainPath + m_ymd + "_part" + count + ".log";
						f = new File(path);
						if (f.exists()) {
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(f);
								s = fis.available();
								fis.close();
							} catch(Exception ex) {
							}
							
							if (s > m_logFileMaxSize) {
								count++;
							} else {
								break;
							}
						} else {
							break;
						}
					} while(true);
				}
				else
				{
					String path = mainPath + m_ymd + ".log";
					f = new File(path);
				}
				try {
					// The writer opens in append mode. An input stream is held open on the same
					// file so that available() can later serve as a size estimate.
					fw = new FileWriter(f, true);
					fi = new FileInputStream(f);
					m_isClosed = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			public boolean checkLogFileSizeTooBig() {
				if (m_logFileMaxSize > 0) {
					try {
						if (fi.available() > m_logFileMaxSize) {
							return true;
						}
					} catch (IOException e) {
						// A failed size check counts as too big, which makes dumpLog reopen the
						// file.
						return true;
					}
				}
				return false;
			}
			
			public void close() {
				try {
					if (fw != null) {
						fw.close();
					}
					if (fi != null) {
						fi.close();
					}
				} catch (IOException e) {
				} finally {
					// The writer is marked closed even if closing throws, so isClosed still
					// triggers a reopen.
					m_isClosed = true;
				}
			}
			
			public void write(String str) {
				try {
					if (fw != null) {
						fw.write(str);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			public void flush() {
				try {
					if (fw != null) {
						fw.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			public boolean checkYmdChanged(String yyyymmdd) {
				if (m_ymd.equals(yyyymmdd)) {
					return false;
				}
				return true;
			}
		}
	}
	
	
	//AUTO TIMER
	class CountdownTimer
	{
		private long countTimeMillis;
		private long baseTimeMillis;
	
		public void setCountTimeMillis(long _countTimeMillis)
		{
			setCountTimeMillis(_countTimeMillis,System.currentTimeMillis());
		}
		
		private void setCountTimeMillis(long _countTimeMillis,long basetime)
		{
			this.countTimeMillis = _countTimeMillis;
			this.baseTimeMillis = basetime;
		}
		
		public boolean isTimeout()
		{
			long timeDiff = System.currentTimeMillis() - baseTimeMillis;
			// With count 5000 set at t=1000, t=6000 is not a timeout but t=6001 is. A clock that
			// moved behind the base also counts as a timeout.
			if (timeDiff>=0 && timeDiff <= countTimeMillis) return false;
			else return true;
		}
		
		public long getTimeOutTime()
		{
			long timeDiff = System.currentTimeMillis() - baseTimeMillis;
			
			if (timeDiff<0) return -timeDiff;
			// Before the deadline the result is negative. If the clock is behind the base, it
			// returns how far behind it is.
			return timeDiff - countTimeMillis;
		}		
	}
	
	//目前使用的LOG物件
	private LogThread m_usingLogThread;
	
	//預設行首文字
	private String m_defaultStrInfront = ">";
	
    /**
	 * Allocates a NLog object with default settings. 
	 * @param logPath : LOG 目錄的絕對路徑
	 */
	 public NLog(String logPath) {
	 	// Size 0 means one file per day, and the prefix stays ">".
	 	this(logPath, null, 0);
	 }
	 
    /**
	 * @param logPath : LOG 目錄的絕對路徑
	 * @param logSize : LOG 檔案最多 N MB，超過則切分檔案
	 */
	 public NLog(String logPath, long logSize) {
	 	this(logPath, null, logSize);
	 }
	 
	/**
	 * Allocates a NLog object with specified pathname. 
	 * @param logPath : 存放LOG的目錄位置
	 * @param logStrInfront : 行首字，預設為>，如果有傳參數則改用參數
	 * @param logSize : LOG 檔案最多 N MB，超過則切分檔案
	 */	 
	public NLog(String logPath,String logStrInfront, long logSize) {
		m_usingLogThread = pickupLogThreadObject(logPath, logSize);
		setLogStrInfront(logStrInfront);
	}
	
	/**
	 * 設定日誌字串行首文字
	 * @param strInfront : 行首文字
	 */	 
	public void setLogStrInfront(String strInfront)
	{
		if(strInfront!=null)
			m_defaultStrInfront = strInfront;
	}	 
	
	//取得 LogThread 物件，如果目前的記錄檔案管理器還不存在則建立之
	private LogThread pickupLogThreadObject(String logPath, long logSize)
	{
		File f = new File(logPath);
		String name = f.getPath();
		LogThread log;
		synchronized(s_logMap) {
			log = s_logMap.get(name);
			if (log == null) {
				log = new LogThread(logPath,  logSize);
				s_logMap.put(name, log);
			}
		}
		return log;
	}

	//寫入日誌，若此日誌記錄物件有指定行首文字則該文字優先效力較大
	final public void log(String msg) {
		// With the default prefix, log("x") is written as a line like "12:00:00.000>x" followed by
		// CRLF.
		m_usingLogThread.addLog(m_defaultStrInfront + msg);
	}
	
	//停止記錄（目前不做任何事）
	final public void stop() {
		
	}
}
