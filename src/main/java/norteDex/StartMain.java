package norteDex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StartMain {
	public static void main(String[] args){
		System.out.println("@@StartMain start jar ing.....");		
		try{
	        // A missing first argument throws here and is reported by the outer catch.
	        String platform=args[0];//windows linux
	        String pycommand="";
	        int i=0;
	        for(String parm:args){
	        	 System.out.println("@@StartMain parmas"+i+parm);
	        	 // Every argument after the platform is appended with a leading space. For
	        	 // example, "windows python a.py" gives " python a.py".
	        	 if(i>0) pycommand+=" "+args[i];//python command made of all args after the platform
	        	 i=i+1;
	        }

			 Process pro=null;
			 String encode="UTF-8";
             if("windows".equals(platform)){
            	 encode="GBK";
            	 System.out.println("@@StartMain "+platform+"go");
            	 System.out.println("@@StartMain @@startPython pycommand:"+pycommand);
            	 System.out.println("@@StartMain @@startPython ing:.........................");
            	 // Takes a snapshot of the python process IDs before launching; the key that
            	 // appears only in the later snapshot is printed as the new PID. For example,
            	 // {100, 200} before and {100, 200, 340} after prints "340". The later snapshot
            	 // is taken again, for up to 5s while the command runs, until python is in it.
            	 Map<String,Boolean> map_pid_1=getPid("windows", "python");
            	 
                 pro = Runtime.getRuntime().exec(new String[]{"cmd", "/c", pycommand});// command Python用来执行的python脚本

                 Map<String,Boolean> map_pid_2=getPid("windows", "python");
                 for(int k=0;k<50&&pro.isAlive()&&"".equals(getDiffOneFromMap2Map(map_pid_2,map_pid_1));k++){
                	 Thread.sleep(100);
                	 map_pid_2=getPid("windows", "python");
                 }
                 
                 System.out.println("@@return pid:"+getDiffOneFromMap2Map(map_pid_2,map_pid_1));
                 
                 printLog(pro,pycommand,encode);
             }else if("linux".equals(platform)){
            	 System.out.println("@@StartMain "+args[0]+"go");
            	 System.out.println("@@StartMain @@startPython pycommand:"+pycommand);
         		 System.out.println("@@StartMain @@startPython ing:.........................");
                 String[] shell = {"/bin/sh", "-c", pycommand};
                 pro= Runtime.getRuntime().exec(shell);
                 printLog(pro,pycommand,encode);                          
             }
             System.out.println("@@StartMain @@startPython end command: '" + pycommand + "' ");
         }catch (Exception e ){
                 System.out.println("@@StartMain start jar error...."+e.toString());
                 e.printStackTrace();
         }
         System.out.println("@@StartMain exit.....");
	}

	public static void printLog(Process pro,String pycommand,String encode) throws UnsupportedEncodingException
	{
		Thread th=new Thread(()->
			{
	                 try {// 方法阻塞, 等待命令执行完成（成功会返回0）
	                	 BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),encode));// 按指定编码读取，解决读取中文乱码问题
	                	 BufferedReader ine = new BufferedReader(new InputStreamReader(pro.getErrorStream(),encode));
	                	 String line = null;
	                	 String linee = null;
	                	 int j1=0,j2=0;
	                	 while ((line = in.readLine()) != null) {
	                		// Stops after 100 lines of stdout, then reads up to 100 lines of
	                		// stderr. The rest of each is read and dropped, so the command is not
	                		// blocked on a full pipe.
	                		if(++j1>100){ new Thread(()->{try{while(in.readLine()!=null);}catch(Exception e){}}).start(); break; }
	                		System.out.println("@@StartMain @@startPython:"+line);
	                	 }
	                	 while((linee = ine.readLine()) != null){
	                		 if(++j2>100) continue;
	                		 System.out.println("@@StartMain @@startPython error:"+linee);
	                	 }
	                	 int re=pro.waitFor();
	                	 if(re==0){
	                		 System.out.println("@@StartMain @@startPython success command: '" + pycommand + "' ");
	                	 }else{
	                		 System.out.println("@@StartMain @@startPython error! command: '" + pycommand + "' ");
	                	 }
	                 } catch (Exception e) {
	                         Thread.currentThread().interrupt();
	                 }
			});
		th.start();
		
		try {//最长待一段时间检测 5s，超过了子线程就放弃了。
			th.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("@@StartMain read msg from python over 5s,so interrupt sub thread,then python is go on!!");
		// Always runs once the join returns or 5 seconds pass, so the JVM exits with status 3
		// whatever the script's result. The child process is not destroyed and keeps running.
		System.exit(3);
	}
	
	/**
	 * 
	 * @param platform  windows/linux
	 * @param exeName 如："python.exe"
	 */
	public static Map<String,Boolean> getPid(String platform,String exeName){
		Process pro;
		try {
			String encode="UTF-8";
			if("windows".equals(platform)){
	        	encode="GBK";
	        	System.out.println("e1");
	        	pro = Runtime.getRuntime().exec(new String[]{"cmd", "/c", "tasklist | findstr "+exeName});
	    		System.out.println("e2");
			    BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),encode));// 按指定编码读取，解决读取中文乱码问题
			    String line=null;
			    Map<String,Boolean> map=new HashMap<>();
			    while((line=in.readLine())!=null){
			    	System.out.println(line);
			    	// Splits on runs of spaces, so the second field is the PID column. For
			    	// example, "python.exe   1234 Console" gives "1234".
			    	String[] pids=line.split("[ ]+");//多个空格
			    	// A line with fewer than two fields throws here. The catch below swallows it
			    	// and the method returns null.
			    	map.put(pids[1], true);
			    }
			    in.close();
			    return map;
	        }else if("linux".equals(platform)){
	        	pro = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "tasklist | findstr"+exeName});//linux 这里没处理
	        			    
	        }			   
		} catch (Exception e) {
		}
		// Reached on the linux branch or after any exception.
		return null;
	}
	
	// Returns the first key of fromMap that is missing from toMap, or "" if there is none.
	public static String getDiffOneFromMap2Map(Map<String,Boolean> fromMap,Map<String,Boolean> toMap){
		for(String keyFrom:fromMap.keySet()){
			if(toMap.get(keyFrom)==null) return keyFrom;
		}
		return "";
	}
}
