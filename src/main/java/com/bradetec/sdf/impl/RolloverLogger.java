package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <code>Logger</code> implementation that writes files, and if file size
 * limits are exceeded, rolls over, deleting the old log and starting a new log
 
 */

final public class RolloverLogger
        implements  IDiagnosticsConstants, ITracer, IStateWriter {
    
        
        /**
         * Each thread gets its own formatter, e.g. 2-digit year "yy/MM/dd HH:mm:ss".
         */
        private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                protected SimpleDateFormat initialValue() {                
                    return new SimpleDateFormat("yy/MM/dd HH:mm:ss");                                 
                }            
        };             
        
    
    private static Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private static final String OVRFLW_STRING = "_ovrflw";
    
    /**
     * Line-ending size is guessed from the file separator, not from the line.separator property.
     */
    private static final boolean ON_WINDOWS = 
        File.separatorChar == '\\';

    // Max estimate of n-byte conversion of \n alone or \r\n
    private static final int EOLN_LENGTH =
        (ON_WINDOWS ? 2 : 1);

    private PrintWriter m_currentWriter;

    private String m_logPath;

    private String m_ovrflwLogPath;

    private File m_logFile;

    private File m_ovrflwLogFile;

    private File m_crntLogFile;

    private boolean m_crntOvrflw;

    private long m_totalLength;
    
    private long m_maxLength;

    public static void main (String[] args)
        throws Exception {

        RolloverLogger logger = 
            new RolloverLogger("c:/sonic/test/trace.txt", 10000);
        

        for (int i = 0; i < 7000; i++) {
            System.out.println("print " + i);
            logger.trace("xxxxxxxxx " + i, true);                                         
        }
    }

    /**
     * Construct Logger using the given root name
     */
    RolloverLogger (String logPath, 
                            long maxLength) 
        throws IOException {

        m_maxLength = maxLength;

        m_logPath = logPath;

        // "trace.txt" becomes "trace_ovrflw.txt", and "trace" becomes "trace_ovrflw".
        m_ovrflwLogPath = getOvrflwName(m_logPath);
        
        m_logFile = new File(m_logPath);
                
        m_ovrflwLogFile = new File(m_ovrflwLogPath);

        // If rolled over but not renamed back (due to crash), rename back            
        if (!m_logFile.exists() && m_ovrflwLogFile.exists()) {
            m_ovrflwLogFile.renameTo(m_logFile);
        }

        if (m_logFile.exists()) {            
            // The total covers both files, because the size limit applies to the main log and the
            // overflow log together.
            m_totalLength = m_logFile.length();
        }

        if (m_ovrflwLogFile.exists()) {                        
            m_totalLength += m_ovrflwLogFile.length();
        }

        // If there is an overflow file, write to it. Avoids possible 
        //   issue of adding to an overly-full log after restart of program
        m_crntLogFile = m_ovrflwLogFile.exists() ? m_ovrflwLogFile : m_logFile;

        // Reference comparison is valid here because m_crntLogFile is assigned one of the two File
        // fields directly.
        m_crntOvrflw = (m_crntLogFile == m_ovrflwLogFile);

        openCurrent();       
    }
    
    
    

    public String getFilePath()
    {      
        return m_logFile.getAbsolutePath();
        
    }

    /**
     * Logs the given message without a newline on the end
     */
    public void write(String msg) 
    throws IOException {        
        logMessageInternal(msg, false);            
    }

    /**
     * Logs the given message with a newline on the end     
     */
    public void writeln(String msg) 
    throws IOException {
        logMessageInternal(msg, true);            
    }
    
    /**
     * Logs an empty message with a newline on the end     
     */
    public void writeln() 
    throws IOException {
        logMessageInternal("", true);            
    }

    /**
     * Logs the given message with a exception 
     * stack trace, with a newline if requested
     */
    public void trace(String msg, Throwable t, boolean writeDateTime)
    throws IOException {
        String message = msg; 
        
        if (t != null) {                     
            message = appendThrowableToMessage(message, t);
        }      
        logMessageInternal(createLogMessage(message, writeDateTime), true);
    }
        
    /**
     * Logs a plain message, with a newline if requested
     */
    public void trace(String msg, boolean writeDateTime)
    throws IOException {
        logMessageInternal(createLogMessage(msg, writeDateTime), true);    
    } 


    public void close() {        
        m_currentWriter.close();        
    }

    /**
     * A maxLength of -1 disables rollover. The first half of the limit fills the main log, then
     * writing moves to the overflow file. When the combined size would exceed the limit, the
     * overflow replaces the main log. For maxLength 10000: the overflow starts once the total
     * would pass 5000, and rollover happens once it would pass 10000. Synchronized, so that no
     * thread writes to a writer that another thread's overflow or rollover has just closed.
     */
    private synchronized void logMessageInternal(String m, boolean newline)
    throws IOException {    

        if (m_crntOvrflw) {
            if ((m_maxLength != -1) &&
                ((m_totalLength + estimateBytes(m.length())) >
                    m_maxLength)) {
                rollover();                                                            
            }                               
        } else {
            
            if ((m_maxLength != -1) &&
                ((m_totalLength + estimateBytes(m.length())) >
                    (m_maxLength/2))) {
                startOverflow();                                                
            }                               
        }                    
        
        if (newline) {
            m_currentWriter.println(m);
        }
        else {
            m_currentWriter.print(m);
        }
        
        // PrintWriter keeps its errors to itself; checkError flushes and reports them.
        if (m_currentWriter.checkError()) {
            throw new IOException("Failed to write to '" + m_crntLogFile.getPath() + "'");
        }

        // Sizes are estimated from character counts plus one line ending, even for write() without
        // a newline, so multibyte text can exceed the limit.
        m_totalLength += estimateBytes(m.length());
    }    

    /**
     * For example, 10 characters on Windows count as 12 bytes.
     */
    private static int estimateBytes(int msgLength) {
        return msgLength + EOLN_LENGTH;
    }

    private void rollover() throws IOException {

        m_currentWriter.close();      
                    
        // The main log's result is not checked; if deletion fails, the rename below fails and
        // throws.
        m_logFile.delete();
        
        if (!m_ovrflwLogFile.renameTo(m_logFile)) 
            {
                throw new IOException ("Failed to rename '" + 
                    m_ovrflwLogPath + "' to '" + m_logPath + "'");
            }

        // After the rename, the total restarts from the former overflow's size, and new output
        // goes to a fresh overflow file.
        m_totalLength = m_logFile.length();

        m_crntLogFile = m_ovrflwLogFile;
        
        openCurrent();
    }

    private void startOverflow() throws IOException {

        m_currentWriter.close();    
        
        m_crntOvrflw = true;
        
        // Resets the total to the main file's actual size, replacing any drift in the estimates.
        m_totalLength = m_logFile.length();        
        
        m_crntLogFile = m_ovrflwLogFile;
        
        openCurrent();
    }
    
    private void openCurrent() throws IOException {

        //  FileWriter appends to existing files
        m_currentWriter = new PrintWriter(new BufferedWriter(
            new FileWriter(m_crntLogFile, true)), true);
    }

    /**
     * Only the last dot counts, so a dot in a directory name with an extensionless file still
     * splits there.
     */
    private static String getOvrflwName(String logName) {

        int postfixIndex = logName.lastIndexOf(".");

        if (postfixIndex == -1) {
            return (logName + OVRFLW_STRING);
        }

        String name = logName.substring(0, postfixIndex);

        return (name + OVRFLW_STRING + logName.substring(postfixIndex));
    }

    private String createLogMessage(String message, boolean writeTimeStamp) {
        StringBuffer timestampedMessage = new StringBuffer();

        if (writeTimeStamp ) {
            timestampedMessage.append('[');               
            // Locking the shared ThreadLocal object serialises all timestamp formatting across
            // threads, although each thread already has its own formatter.
            synchronized (SIMPLE_DATE_FORMAT) { 
                //  SimpleDateFormat is not thread-safe
                timestampedMessage.append(formatTime(System.currentTimeMillis()));                        
            }
            timestampedMessage.append("] ");
        }
        timestampedMessage.append(message);
        return timestampedMessage.toString();
    }

    static String formatTime(long time) {   
        return SIMPLE_DATE_FORMAT.get().format(new Date(time));
    }

    private String appendThrowableToMessage(String message, Throwable t)
    {
        StringBuffer result = new StringBuffer(message);
        result.append(NEWLINE);
        
        // print stacktrace to file
        ByteArrayOutputStream baos = new ByteArrayOutputStream();            
        PrintWriter pw = new PrintWriter( baos, true );  
        printStackTrace(t, pw);
        byte[] bytes = baos.toByteArray();
        
        // The stack trace bytes are decoded with the platform default charset, the same charset
        // the PrintWriter used to encode them.
        result.append(new String(bytes));
        return result.toString();        
    }

    private String printStackTrace(Throwable t, String message) {                                     
        
        StringBuffer result = new StringBuffer(message);
        result.append(NEWLINE);                       
        
        // print stacktrace to file
        ByteArrayOutputStream baos = new ByteArrayOutputStream();            
        PrintWriter pw = new PrintWriter( baos, true );  
        printStackTrace(t, pw);
        byte[] bytes = baos.toByteArray();
        
        try {
            baos.close(); 
        } catch (IOException e) {
            // quietly                
        }
        
        result.append(new String(bytes));
        return result.toString();        
    }


    /**
     * Prints the trace, then follows the first non-null cause found through getTargetException,
     * getTargetError, getLinkedException or getActualException, in that order. Only one of these
     * is followed per level, and a cycle of causes would recurse without end.
     */
    private void printStackTrace(Throwable t, PrintWriter pw) {

        t.printStackTrace(pw);         
        
        // try to get underlying exception            
        Class cls = t.getClass();

        // InvocationTargetException            
        try {
            Method m = cls.getMethod("getTargetException", EMPTY_CLASS_ARRAY);                
            Throwable cause = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
            if (cause != null) {                              
                pw.println("Caused by...");  
                printStackTrace(cause, pw);                                                                                
                return;
            }
        } catch (NoSuchMethodException e) {
            // not a InvocationTargetException
        } catch (IllegalAccessException e) {
            // unlikely to occur
        } catch (InvocationTargetException e) {
            // unlikely to occur
        }               

        // Error
        try {
            Method m = cls.getMethod("getTargetError", EMPTY_CLASS_ARRAY);                
            Throwable cause = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
            if (cause != null) {   
                pw.println("Caused by...");  
                printStackTrace(cause, pw); 
                return;
            }
        } catch (NoSuchMethodException e) {
            // no target error
        } catch (IllegalAccessException e) {
            // unlikely to occur
        } catch (InvocationTargetException e) {
            // unlikely to occur
        }  

        // Linked exceptions
        try {
            Method m = cls.getMethod("getLinkedException", EMPTY_CLASS_ARRAY);                
            Throwable cause = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
            if (cause != null) {                       
                pw.println("Caused by...");  
                // tail recursion
                printStackTrace(cause, pw);                                                                     
                return;
            }
        } catch (NoSuchMethodException e) {
            // no linked exception
        } catch (IllegalAccessException e) {
            // unlikely to occur
        } catch (InvocationTargetException e) {
            // unlikely to occur
        }   

        String proxyRuntimeExceptionClassName = 
        "MFProxyRuntimeException";
        String proxyExceptionClassName = 
        "MFProxyException";

        // Exceptions exposing getActualException, proxy exceptions excluded
        if ((cls.getName().indexOf(proxyRuntimeExceptionClassName) == -1) 
        && (cls.getName().indexOf(proxyExceptionClassName) == -1)) {
                Method m;
            try {                                            
                m = cls.getMethod("getActualException", EMPTY_CLASS_ARRAY);
                Throwable cause = (Throwable) m.invoke(t, EMPTY_OBJECT_ARRAY);
                if (cause == null) {
                    // we are done!                    
                    return;
                }

                pw.println("Caused by...");  
                // tail recursion
                printStackTrace(cause, pw);     
                return;
            } catch (NoSuchMethodException e) {
                // no actual exception
            } catch (IllegalAccessException e) {
                // unlikely to occur
            } catch (InvocationTargetException e) {
                // unlikely to occur
            }
        } 
    }
    
    
}
