/*
 * Keeps a registry of diagnostics providers, each stored under a subsystem name and optionally an
 * instance ID, and routes named operations to them by exact name, by wildcard prefix or by tag
 * filter, collecting all output in a StringBuffer. Instructions come either as a string through
 * executeDiagnosticsInstructions or from an instructions file. A daemon thread polls that file,
 * runs it again whenever its modification time changes, and appends the results to a status file.
 * In both paths, instructions for the manager's own subsystem run before the rest, so setup can
 * redirect the status output before the file is opened. The same thread watches a shutdown file
 * and either passes the ID it holds to a registered callback or halts the JVM. The registry maps
 * are guarded by the instance monitor.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.AbstractMFComponentTracing;
import com.bradetec.sdf.DiagnosticsException;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IDiagnosticsProvider;
import com.bradetec.sdf.IShutdown;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class DiagnosticsManager implements IDiagnosticsManager, IDiagnosticsConstants
{
    /**
     * Resource path handed to the inherited printFromFileToBuffer when the manager's own subsystem
     * runs the help operation.
     */
    public static final String HELP_TEXT_PATH = "/com/bradetec/sdf/text/sdf-help";

    /**
     * Reported only when a run holds no instructions at all; an invalid line still counts as an
     * instruction, so it suppresses this text.
     */
    private static final String NO_INSTRUCTIONS_TEXT =
        "    There are no instructions to execute";

    /**
     * Operation names that the manager's own subsystem returns from getOperations. The static
     * block derives them from PARAM_DESCRIPTOR's keys, so an operation added there is listed as
     * well.
     */
    private static String[] OPERATIONS;

    /**
     * Each descriptor maps a parameter name to its help text for one operation of the manager's
     * own subsystem. Only the setup map is filled, so describe prints "no parameters" for every
     * other operation.
     */
    private static HashMap DUMP_STATE_PARAM_DESCRIPTOR = new HashMap();
    
    private static HashMap DESCRIBE_PARAM_DESCRIPTOR = new HashMap();

    private static HashMap DESCRIBE_ALL_PARAM_DESCRIPTOR = new HashMap();

    private static HashMap SETUP_PARAM_DESCRIPTOR = new HashMap();

    private static HashMap LISTALL_PARAM_DESCRIPTOR = new HashMap();

    private static HashMap HELP_PARAM_DESCRIPTOR = new HashMap();

    /**
     * Maps an operation name to its descriptor map. describeParameters looks names up here by
     * exact, case-sensitive key, while executeOperation matches operation names regardless of
     * case.
     */
    private static HashMap PARAM_DESCRIPTOR = new HashMap();
    
    /**
     * Registry keyed by subsystem name. A value is either the single provider registered without
     * an ID, or a HashMap from subsystem ID to provider; register refuses to mix the two forms
     * under one name.
     */
    private HashMap m_subSystems;

    /**
     * Built from the system property or from the default name. A relative path resolves against
     * the working directory, and the status file is placed in the same directory.
     */
    private File m_instructionsFile;
    
    /**
     * The manager's own provider. It holds the status file and the repeat count that the polling
     * thread reads after each run.
     */
    private DiagnosticsSubsystem m_diagnosticsSys;

    /**
     * Maps a full instance name (name, or name.ID) to an ArrayList of DelayedRequest. These are
     * updateTraceLevel requests for subsystems that are not registered yet; register removes the
     * list and replays it.
     */
    private HashMap m_delayedTraceRequests;
    
    /**
     * Read once, at construction; when false, the test operation appends a refusal message instead
     * of calling provider.test.
     */
    private boolean m_enableTests;
    
    /**
     * Returned by the manager's own describe(); it ends with the system property notes.
     */
    private static String DESCRIPTION_TEXT;

    private static String SYS_PROP_DESCRIPTION_TEXT;

    /**
     * The descriptor maps must be filled before OPERATIONS is derived from them, so the order of
     * these statements matters. The texts quote the same 10-second default and 3-second minimum
     * that the constructor enforces.
     */
    static 
    {           
        SETUP_PARAM_DESCRIPTOR.put(
            "processInstructionsFileCount", 
            "The number of times the instructions file should get executed. "
                + "Default is 1 (ignored in remote diagnostics)"
        );
        SETUP_PARAM_DESCRIPTOR.put(
            "statusFilePath", 
            "Status file path. Default is 'SonicDiagnostics.status' "
                + "(ignored in remote diagnostics)"
        );        

        // The keys become the operation names, so their spelling is what describe prints and what
        // describeParameters must match exactly.
        PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCRIPTOR);
        PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCRIPTOR);
        PARAM_DESCRIPTOR.put("describeAll", DESCRIBE_ALL_PARAM_DESCRIPTOR);
        PARAM_DESCRIPTOR.put("setup", SETUP_PARAM_DESCRIPTOR);
        PARAM_DESCRIPTOR.put("listAll", LISTALL_PARAM_DESCRIPTOR);
        PARAM_DESCRIPTOR.put("help", HELP_PARAM_DESCRIPTOR);

        OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray(PARAM_DESCRIPTOR);

        // The property text is built first because DESCRIPTION_TEXT embeds it after the first
        // line.
        StringBuffer tmp = new StringBuffer();

        tmp.append("The ")
            .append("SonicDiagnosticsFileFrequency")
            .append(" system property can be used to change the default of ")
            .append(10)
            .append(" seconds frequency of processing the instructions file (minimum is ")
            .append(3)
            .append(" seconds)")
            .append(NEWLINE);                  

        tmp.append("The ")
            .append("SonicDiagnosticsFile")
            .append(" system property can be used to change the '")
            .append("SonicDiagnostics.txt")
            .append("' instructions file name default");

        SYS_PROP_DESCRIPTION_TEXT = tmp.toString();

        tmp = new StringBuffer();
        tmp.append("Provides setup and shows the state of the diagnostics system")
            .append(NEWLINE);
        tmp.append(SYS_PROP_DESCRIPTION_TEXT);
        
        DESCRIPTION_TEXT = tmp.toString();
    }

    /**
     * Creates the manager through the access class, then sleeps; the manager's worker threads are
     * daemons and would not keep the JVM running on their own.
     */
    public static void main(String[] args)
    {
        DiagnosticsManagerAccess.createManager();

        doSleep(1000000);
    }
    

    /**
     * Reads configuration from system properties, registers three built-in providers, and starts
     * the file-polling thread if the poll period is positive.
     */
    public DiagnosticsManager()
    {
        // Relative path checked on every polling cycle; a file there holding a nonzero ID starts a
        // shutdown.
        m_shutdownFile = new File("shutdown_sonic_container");

        m_enableTests = Boolean.getBoolean("SonicDiagnosticsEnableTests");
        
        m_delayedTraceRequests = new HashMap();
    
        // Two properties are read. The first supplies the fallback for the second, so the second
        // wins when both are set; with neither set the period is 10 seconds.
        int tmp = Integer.getInteger("DiagnosticsInstructionsFileFrequency", 10);       
        tmp = Integer.getInteger("SonicDiagnosticsFileFrequency", tmp);        

        // Positive values are clamped into 3..10 seconds: 1 becomes 3 and 25 becomes 10. Zero or a
        // negative value is left alone and disables polling below.
        if (tmp > 0 && tmp < 3)
        {
            tmp = 3;
        }

        if (tmp > 10)
        {
            tmp = 10;
        }

        // Captured by the anonymous thread, which needs a final local.
        final int waitTimeBetweenFileSearch = tmp;      
         
        boolean fileSystemPropertySet = false; 

        String instructionsFilePath = 
                System.getProperty("SonicDiagnosticsFile");

        // A path from the property is echoed to the console; the default name is applied silently.
        if (instructionsFilePath != null)
        {
            fileSystemPropertySet = true;
        }
        else
        {
            instructionsFilePath = "SonicDiagnostics.txt";                                             
        }

        m_instructionsFile = new File(instructionsFilePath);  

        if (fileSystemPropertySet)
        {
            UnblockingPrintln(
                "System property 'SonicDiagnosticsFile' was set to '"                                
                    + m_instructionsFile.getAbsolutePath()
                    + "' "
            );
        }

        // The registry must exist before the built-in providers register, and
        // m_delayedTraceRequests is created above for the same reason.
        m_subSystems = new HashMap();

        // DiagnosticsSubsystem reads m_instructionsFile while it is being constructed, so it must
        // stay after that field is set. Each provider then gets the context that register returns.
        m_diagnosticsSys = new DiagnosticsSubsystem("sonic.diagnostics");
        IDiagnosticsContext diagContext = register(m_diagnosticsSys);
        m_diagnosticsSys.setContext(diagContext);    

        JVMThreadDiagnostics jvmThreadDiag = new JVMThreadDiagnostics();        
        IDiagnosticsContext jvmThreadContext = register(jvmThreadDiag);
        jvmThreadDiag.setContext(jvmThreadContext);

        JVMHeapDiagnostics jvmHeapDiag = new JVMHeapDiagnostics();        
        IDiagnosticsContext jvmHeapContext = register(jvmHeapDiag);
        jvmHeapDiag.setContext(jvmHeapContext);

        // file processing loop - executed in its own thread
        if (waitTimeBetweenFileSearch > 0)
        {
            // The polling loop runs forever. Each cycle checks for a shutdown request and then for
            // a changed instructions file, then sleeps for the period.
            Thread diagnosticsThread = new Thread("DiagnosticsManager: Executes " +
                "diagnostics requests submitted through an instructions file") 
            {
                public void run()
                {
                    // Starting at 0 means that the first time the file is seen it counts as a
                    // change and runs at once.
                    long prevLastModified = 0;
                    int numExecutions = 0;

                    while(true)
                    {   
                        // check for a shutdown request file
                        if (m_shutdownFile.exists() && m_shutdownInterface != null)
                        {
                            // startShutdown leaves the file in place when it cannot read an ID, so
                            // an unreadable file is read again on every cycle.
                            startShutdown(m_shutdownInterface);
                        }                    

                        // check if the file exists or not                    
                        if (m_instructionsFile.exists())
                        {
                            long lastModified = m_instructionsFile.lastModified();                  

                            // A change is detected by comparing modification times for inequality,
                            // not by checking whether the time is later.
                            if (lastModified != prevLastModified)
                            {
                                // Reset the status file to its default and the count to 1 before
                                // the run, so a setup from an earlier edit of the file does not
                                // carry over; the run itself may call setup again.
                                m_diagnosticsSys.init();

                                prevLastModified = lastModified;
                                processInstructionsFile(m_instructionsFile);                                                                                                      

                                // A count of 3 gives one run on the change and then repeats while
                                // the count is above 1: it runs at 3 and drops to 2, runs at 2 and
                                // drops to 1, then stops. That makes three runs in total, one per
                                // cycle.
                                numExecutions = m_diagnosticsSys.getNumExecutions();
                            }   
                            else if (numExecutions > 1)
                            {
                                processInstructionsFile(m_instructionsFile);
                                --numExecutions;
                            }    
                        }

                        // The argument is in seconds; doSleep multiplies it by 1000.
                        doSleep(waitTimeBetweenFileSearch);
                    }  
                }
            };
            // Daemon, so the polling thread does not prevent the JVM from exiting.
            diagnosticsThread.setDaemon(true);
            diagnosticsThread.start();
        }
    }
    
    /**
     * While this is null, the polling thread ignores the shutdown file completely and leaves it in
     * place.
     */
    private IShutdown m_shutdownInterface = null;
    
    private String m_containerName = null;
    
    /**
     * Assigned in the constructor and read by the polling thread and by startShutdown.
     */
    private File m_shutdownFile;
    
    public void setShutdownInterface(IShutdown shutdownInterface) 
    {
        m_shutdownInterface = shutdownInterface;        
    }

    public void setContainerName(String containerName)
    {
        m_containerName = containerName;
    }
    
    public String getContainerName()
    {
        return m_containerName;
    }
    
    /**
     * Thread safe
     */
    public synchronized IDiagnosticsContext register(IDiagnosticsProvider
            diagnosedSystem) throws DiagnosticsException
    {
        // Stores the provider, replays any queued trace requests for it, and returns a new
        // context. The method is synchronized, so registration, lookups and queueing never
        // interleave.
        String subsystemName = diagnosedSystem.getSubsystemName();
        String subsystemID = diagnosedSystem.getSubsystemID();

        // A name is required because it is the registry key.
        if (subsystemName == null)
        {
            throw new DiagnosticsException(
                "Cannot register IDiagnosticsProvider object " + diagnosedSystem 
                    + " its getName() method returns null "
                );
        }

        // A name cannot mix the two storage forms. A null ID is refused when instances with IDs
        // already exist, and an ID is refused when a provider without an ID already exists.
        Object alreadyRegistered = m_subSystems.get(subsystemName);

        if (alreadyRegistered != null 
            && subsystemID == null 
            && alreadyRegistered instanceof HashMap
            )
        {
            throw new DiagnosticsException(
                "Cannot register IDiagnosticsProvider object " + subsystemName 
                    + " getSubsystemID() is null "
                );
        }
        if (alreadyRegistered != null 
            && subsystemID != null 
            && alreadyRegistered instanceof IDiagnosticsProvider
            )
        {
            throw new DiagnosticsException(
                "Cannot register IDiagnosticsProvider object " + subsystemName
                    + " previous getSubsystemID() was null "
                );
        }

        // Re-registering the same name with a null ID, or the same name with the same ID, silently
        // replaces the earlier provider.
        if (alreadyRegistered == null)
        {
            if (subsystemID == null)
            {
                m_subSystems.put(subsystemName, diagnosedSystem);                
            }
            else
            {
                HashMap instances = new HashMap();
                instances.put(subsystemID, diagnosedSystem);                
                m_subSystems.put(subsystemName, instances);
            }            
        }
        else
        {
            if (subsystemID == null)
            {
                m_subSystems.put(subsystemName, diagnosedSystem);                
            }
            else
            {
                HashMap instances = (HashMap) alreadyRegistered;
                instances.put(subsystemID, diagnosedSystem);
            }            
        }

        // The key is built without a doiID, the same way executeOperationInternal keys queued
        // requests. A request queued for name "a.b" with ID "2" therefore replays when "a.b" with
        // ID "2" registers.
        String sysInstanceName = generateFullName(null, subsystemName, subsystemID);
        
        if (m_delayedTraceRequests.containsKey(sysInstanceName))
        {
            ArrayList delayedRequests = (ArrayList) 
                m_delayedTraceRequests.remove(sysInstanceName);
            
            // The size is taken once and remove(0) is called each time, so requests replay in
            // arrival order and the list ends empty. Replay runs under this monitor and calls into
            // provider code.
            int numRequests = delayedRequests.size();
            
            for (int i = 0; i < numRequests; ++i)
            {
                DelayedRequest request = (DelayedRequest) delayedRequests.remove(0);
                                
                request.executeDelayedInProvider(diagnosedSystem);
            }            
        }

        // A new context is built on every call; createContext builds the same kind of context
        // without touching the registry.
        return new DiagnosticsContext(subsystemName, subsystemID);
    }

    /**
     * Builds a context from the provider's name and ID without registering it or replaying queued
     * requests.
     */
    public static IDiagnosticsContext createContext(IDiagnosticsProvider
            diagnosedSystem)
    {
        String subsystemName = diagnosedSystem.getSubsystemName();
        String subsystemID = diagnosedSystem.getSubsystemID();

        return new DiagnosticsContext(subsystemName, subsystemID);
    }    


    /**
     * Main entry point, also used for every parsed instruction. A bad wildcard is reported into
     * the buffer; a name without a wildcard goes to a single lookup; a wildcard fans the operation
     * out to every matching provider.
     */
    public void executeOperation(String opName, 
                                 String subsystemName, 
                                 String[] tags, 
                                 String subsystemID, 
                                 String doiID,
                                 StringBuffer buffer, 
                                 HashMap parameters)
    {
        String namePrefix = null;
        
        try
        {
            namePrefix = getWildcardPrefix(subsystemName);
        }
        catch (Exception e)
        {
            buffer.append(e.getMessage());
            
            return;
        }
        
        if (namePrefix == null)
        {
            executeOperationInternal(
                doiID, 
                subsystemName, 
                subsystemID, 
                opName, 
                buffer, 
                parameters
            );
            return;
        }
        
        // This exception is not caught here and propagates to the caller, unlike the wildcard
        // format error above, which only goes into the buffer.
        if (doiID != null || subsystemID != null)
        {
            throw getUniquenessException(subsystemName);
        }
    
        // For describe, only one instance per multi-instance name is collected, so each name is
        // described once.
        IDiagnosticsProvider[] systems = findRegisteredSystems(
            namePrefix, 
            opName.equalsIgnoreCase("describe"), 
            tags
        );

        executeOperationInternal(systems,  opName, buffer, parameters);
    }

    /**
     * Overload without tags or IDs. A wildcard therefore never fails the uniqueness check, and a
     * multi-instance name without a wildcard fails lookup unless the operation is describe.
     */
    public void executeOperation(String opName, 
            String subsystemName,                                  
            StringBuffer buffer, 
            HashMap parameters)
    {

        String namePrefix = null;
        
        try
        {
            namePrefix = getWildcardPrefix(subsystemName);
        }
        catch (Exception e)
        {
            buffer.append(e.getMessage());
        
            return;
        }

        if (namePrefix == null)
        {
            executeOperationInternal(
                null, 
                subsystemName, 
                null, 
                opName, 
                buffer, 
                parameters
            );
            return;
        }
    
        IDiagnosticsProvider[] systems = findRegisteredSystems(
            namePrefix, 
            opName.equalsIgnoreCase("describe"), 
            null
        );

        executeOperationInternal(systems, opName, buffer, parameters);
    }
    

    /**
     * @return HashMap with diagnostics provider entries. Key is the subsystem name.
     *  Value is an array of all the subsystem IDs (empty if the subsystem has
     *  no IDs).
     */
    public synchronized HashMap getRegistrationList()
    {
        // Builds a new map under the lock so the caller can iterate it freely. For example, "a"
        // registered without an ID maps to an empty array, and "b" with IDs "1" and "2" maps to
        // both IDs in HashMap order.
        HashMap result = new HashMap();
        
        Iterator iter = m_subSystems.keySet().iterator();   
        
        while (iter.hasNext())
        {
            String sysName = (String) iter.next();
            
            Object tmp = m_subSystems.get(sysName);
            
            String[] instArray = new String[0];
            
            if (tmp instanceof HashMap)
            {
                HashMap instances = (HashMap) tmp;
                
                ArrayList instList = new ArrayList();
                
                Iterator instIter = instances.keySet().iterator();
                while (instIter.hasNext())
                {
                    instList.add(instIter.next());
                }
                
                instArray = new String[instList.size()];
                instList.toArray(instArray);
            }
            
            result.put(sysName, instArray);
        }
        
        return result;
    }


    public String executeDiagnosticsInstructions(
            String diagnosticsInstructionsString)
    {
        return processInstructionsString(diagnosticsInstructionsString);
    }


    private void listInstances(String systemName, 
                               String subsystemID, 
                               IDiagnosticsProvider diagnosticsSystem,
                               StringBuffer buffer)
    {                       
        // A null or empty array from the provider is reported as having no instances rather than
        // producing an empty heading.
        String[] diagObjects = diagnosticsSystem.getDOInstances();
                
        boolean hasObjects = (diagObjects != null && diagObjects.length > 0);
        
        if (hasObjects)
        {
            buffer
                .append(NEWLINE)                
                .append("Diagnostics objects of '"                        
                        + generateFullName(null, systemName, subsystemID))
                .append("':")
                .append(NEWLINE);
            
            for (int i = 0; i < diagObjects.length; ++i)
            {
                buffer
                    .append("  ")
                    .append(diagObjects[i])
                    .append(NEWLINE);
            }
        }
        else
        {
            buffer
                .append("'")                        
                .append(generateFullName(null, systemName, subsystemID))
                .append("' does not contain diagnostics object instances")
                .append(NEWLINE);
        }
    }
    
    
    private void describe(String systemName, 
                          IDiagnosticsProvider subsysParam, 
                          StringBuffer buffer)
    {
        // A null provider means the system is looked up with anyInstance set, so a multi-instance
        // name is described through whichever instance its map yields first.
        IDiagnosticsProvider subsys = subsysParam;
        
        if (subsys == null)
        {
            subsys = findRegisteredSystem(systemName, null, true);
        }
        
        // Output is a blank line and then "name: description", followed by one block per operation
        // with its parameters, and a comma-joined tag line when tags exist.
        buffer
            .append(NEWLINE)
            .append(systemName)
            .append(": ")
            .append(subsys.describe())
            .append(NEWLINE);        
            
            String[] operations = subsys.getOperations();

            for (int i = 0; i < operations.length; i++)
            {
                buffer.append("  operation '").append(operations[i]);                

                // The provider's map decides whether "parameters:" or "no parameters" is printed;
                // each entry is printed as the quoted name followed by its help text.
                HashMap parameters = subsys.describeParameters(operations[i]);

                if (parameters.size() > 0)
                {
                    buffer
                        .append("' parameters: ")
                        .append(NEWLINE);
                }
                else
                {
                    buffer
                        .append("' no parameters ")
                        .append(NEWLINE);
                }

                Iterator iter = parameters.keySet().iterator();
                while (iter.hasNext())
                {
                    String parameter = (String) iter.next();
                    buffer
                        .append("    '")
                        .append(parameter)
                        .append("' ")
                        .append(parameters.get(parameter))
                        .append(NEWLINE);                        
                }
            }

            String[] tagArray = subsys.getTags();
            if (tagArray != null && tagArray.length > 0)
            {
                buffer
                    .append("  Tags: ")
                    .append(tagArrayToList(tagArray))                    
                    .append(NEWLINE);
            }        
    }


    /**
     * Thread safe.
     */
    private synchronized void listAll(StringBuffer buffer)
    {
		// getRegistrationList is also synchronized; the monitor is re-entrant, so the nested call
		// does not block.
		buffer
		    .append(NEWLINE)
		    .append(" * Registered subsystems:")
		    .append(NEWLINE)
		    .append(NEWLINE);

		HashMap regList = getRegistrationList();
		
		Iterator iter = regList.keySet().iterator();
		
        while (iter.hasNext())
        {
            String sysName = (String) iter.next();
            String[] instances = (String[]) regList.get(sysName);
            
            // A name without IDs prints alone; a name with IDs prints one line per ID, for example
            // "b subsystemID=1".
            if (instances.length == 0)
            { 
                buffer.append(sysName).append(NEWLINE);
                continue;
            }
            
            for (int i = 0; i < instances.length; ++i)
            {
                buffer.append(sysName).append(" subsystemID=" + instances[i]).append(NEWLINE);
            }            
        }
    }


	/* 
	 * Thread safe.
	 */
    private synchronized void describeAll(StringBuffer buffer)
	{
    	// Every name is described with a null provider, so each one is looked up again under the
    	// same re-entrant lock.
    	Iterator iter = m_subSystems.keySet().iterator();
    
    	while (iter.hasNext())
    	{        
    		describe((String) iter.next(), null, buffer);  
    	}
	}
    
                
    /**
     * Routes the four built-in operations to their dedicated provider methods and sends every
     * other name to provider.executeOperation, matching names regardless of case.
     */
    private void executeInProvider(IDiagnosticsProvider provider,
                                   String doiID, 
                                   String operation, 
                                   HashMap parameters, 
                                   StringBuffer buffer)
    {
        // The length is recorded so the code below can tell whether the provider wrote anything.
        int beforeLength = retrieveLength(buffer);        
        
        try
        {
            if (operation.equalsIgnoreCase("updateTraceLevel"))
            {                                
                provider.updateTraceLevel(doiID, parameters, buffer);                   
            }
            else if (operation.equalsIgnoreCase("showTraceLevel"))
            {                                
                provider.showTraceLevel(doiID, parameters, buffer);                                   
            }    
            else if (operation.equalsIgnoreCase("dumpState"))
            {                                
                provider.appendStateDump(doiID, parameters, buffer);                                   
            } 
            else if (operation.equalsIgnoreCase("test"))
            {                                
                // Refused unless the tests system property was true when the manager was
                // constructed.
                if (m_enableTests)
                {
                    provider.test(parameters, buffer);                   
                }
                else
                {                
                    buffer
                        .append("The '")
                        .append("SonicDiagnosticsEnableTests")
                        .append("' system property must be set to 'true' to enable the execution of test() methods - ignored");
                }                                   
            }
            else
            {
                provider.executeOperation(doiID, operation, parameters, buffer);
            }

            int afterLength = retrieveLength(buffer);

            // A newline is added only when the provider wrote output that does not already end in
            // '\n'; for example, an appended "ok" gets a newline, and no output gets nothing.
            if (afterLength > beforeLength)
            {
                if (buffer.charAt(afterLength - 1) != '\n')
                {
                    buffer.append(NEWLINE);
                }
            }
        }
        catch (Throwable t)
        {
            // Any Throwable is turned into a message, so one failing provider does not stop the
            // others in a wildcard run; no trailing newline is added here.
            buffer
                .append("Execution of '")                     
                .append(operation)
                .append("' in '")
                .append(provider.getSubsystemName())                    
                .append("' caused: ")
                .append(t);                
        }              
    }
    
    
    /**
     * A null buffer counts as length 0.
     */
    private int retrieveLength(StringBuffer buffer)
    {
        int length = 0;
        
        if (buffer != null)
        {
            length = buffer.length();
        }
        
        return length;
    }
        
    
    /**
     * Thread safe.
     *   
     * @return the registered provider, or null if the subsystem is not registered
     */
    synchronized 
    private IDiagnosticsProvider findRegisteredSystem(String systemName, 
                                                      String subsystemID,
                                                      boolean anyInstance)    
    {
        // Returns null for an unknown name or an unknown ID. A null ID on a multi-instance name is
        // an error unless anyInstance is set.
        Object instances = m_subSystems.get(systemName);
        
        if (instances == null)
        {
            return null;
        }
        
        if (instances instanceof HashMap)
        {
            if (subsystemID == null)
            {
                if (anyInstance == false)
                {
                    // executeOperationInternal catches this and puts the message into the buffer.
                    throw new DiagnosticsException(
                        "*** Cannot find subsystem " 
                            + systemName 
                            + " instance ID is null"
                        );                    
                }

                // With anyInstance set, the first key in HashMap iteration order is chosen, so
                // which instance answers is not defined by registration order.
                Iterator it = ((HashMap) instances).keySet().iterator();
                
                if (it.hasNext() == false)
                {
                    return null;
                }
                
                String id = (String)it.next();
                
                return (IDiagnosticsProvider) ((HashMap) instances).get(id);                
            }
            else
            {
                return (IDiagnosticsProvider) ((HashMap) instances).get(subsystemID);
            }
        }
        else
        {
            return (IDiagnosticsProvider) instances;
        }
    }
    

    synchronized 
    private IDiagnosticsProvider[] findRegisteredSystems(
        String systemNamePrefix, 
        boolean singleInstancePerSystem, 
        String[] filterTags)
    {
        // Collects the providers whose name starts with the prefix, then drops those that match
        // none of the filter tags.
        IDiagnosticsProvider[] result = null;
        
        ArrayList resultList = new ArrayList();
        
        Iterator it = m_subSystems.keySet().iterator();
        
        while(it.hasNext())
        {
            String subsysName = (String) it.next();
            
            // The match is a plain string prefix: "a.b.*" gives "a.b", which matches "a.b",
            // "a.b.c" and also "a.bx". The wildcard "*" gives "", which matches every name.
            if (subsysName.startsWith(systemNamePrefix))
            {
                Object instancesObj = m_subSystems.get(subsysName);
                
                if (instancesObj instanceof HashMap)
                {
                    HashMap instances = (HashMap)instancesObj;
                    Iterator instIt = instances.keySet().iterator();
                    
                    while(instIt.hasNext())
                    {
                        resultList.add(instances.get(instIt.next()));

                        if (singleInstancePerSystem)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    resultList.add(instancesObj);
                }
            }
        }
        
        // apply the filter if necc.
        if (filterTags != null && filterTags.length > 0)
        {
            // Walking backward keeps the indexes of items not yet checked valid while items are
            // removed.
            for (int i = resultList.size() - 1; i >= 0; --i)
            {
                IDiagnosticsProvider provider = (IDiagnosticsProvider)
                    resultList.get(i);
                
                if (tagFilter(provider.getTags(), filterTags) == false)
                {
                    resultList.remove(i);
                }
            }           
        }
        
        result = new IDiagnosticsProvider[resultList.size()];
        resultList.toArray(result);

        return result;
    }


    /**
     * Returns null when there is no '*'. Otherwise it returns the name without its trailing ".*",
     * or "" for a bare "*". For example, "a.b.*" gives "a.b", while "a*b" and "ab*" throw.
     */
    private static String getWildcardPrefix(String subsysName)
    {
        int wildcardIndex = subsysName.indexOf('*');
        
        if (wildcardIndex == -1)
        {
            return null;
        }
        
        if (subsysName.length() == 1 && wildcardIndex == 0)
        {
            return "";
        }
        
        
        // A '*' at index 0 in a longer name also fails here, so the charAt(wildcardIndex-1) below
        // is never reached with index 0.
        if (wildcardIndex != (subsysName.length() - 1))
        {   
            throw new DiagnosticsException(
                    "Wildcard format is: 'a.b.c.*' or '*' - "
                    +"the '*' chracter must be the only or last component");  
        }
        
        if (subsysName.charAt(wildcardIndex-1) != '.')
        {
            throw new DiagnosticsException(
                "Wildcard format is: 'a.b.c.*' or '*' - "
                +"the '*' chracter must be the only or last component");
        }
        
        return subsysName.substring(0, wildcardIndex-1);             
    }

    /**
     * @param subsystemTags Can be null or list of tags the subsystem was tagged
     *   with
     * @param filterTags Can be null of array of tags to filter on. The first tag
     *   found results in the function returning true(OR).
     */
    private static boolean tagFilter(String[] subsystemTags, String[] filterTags)
    {
        // Returns true when no filter is given, false when the provider has no tags, and otherwise
        // true on the first case-insensitive match. For example, filter {"SSL"} against
        // {"ssl","comm"} gives true.
        if (filterTags == null || filterTags.length == 0)
        {
            return true;
        }
        
        if (subsystemTags == null || subsystemTags.length == 0)
        {
            return false;
        }
        
        for (int i = 0; i < filterTags.length; ++i)
        {
            for (int j = 0; j < subsystemTags.length; ++j)
            {
                if (filterTags[i].equalsIgnoreCase(subsystemTags[j]) )
                {
                    return true;
                }
            }
        }
            
       
        return false;   
    }


    /**
     * @return null if the tags list is null or an empty list  
     */
    private static String[] tagListToArray(String list)
    {
        // Splits on commas only and does not trim, so "ssl, comm" yields "ssl" and " comm", and
        // the second tag will not match "comm". An empty or null string gives null, which means no
        // filter.
        if (list == null || list.length() == 0)
        {
            return null;            
        }
        
        ArrayList tmpList = new ArrayList();        
                        
        StringTokenizer tokens = new StringTokenizer(list, ",");
        
        while (tokens.hasMoreElements())
        {
            String tag = tokens.nextToken();
            									
            if (tag.length() > 0)
            {
                tmpList.add(tag);				
            }
        }
        
        String[] result = new String[tmpList.size()];
        
        tmpList.toArray(result);
        
        return result;
    }
              

    /**
     * Joins the tags with commas and no spaces, so {"ssl","comm"} becomes "ssl,comm".
     */
    private static String tagArrayToList(String[] tagArray)
    {
        StringBuffer tagList = new StringBuffer();
        
        for (int i = 0; i < tagArray.length; ++i)
        {
           tagList.append(tagArray[i]);
           
           if ((i + 1) < tagArray.length)
           {              
               tagList.append(",");
           }
        }
        
        return tagList.toString();
    }
    
    
    /**
     * Prints a "- name -" header for each provider and then runs the operation on it by name and
     * ID, always without a doiID.
     */
    private void executeOperationInternal(IDiagnosticsProvider[] providers, 
            String operation, 
            StringBuffer buffer, 
            HashMap parameters)
    {
        for (int i = 0; i < providers.length; ++i)
        {
            buffer
                .append(NEWLINE)
                .append("    - ")
                .append(providers[i].getSubsystemName())
                .append(" -")
                .append(NEWLINE);
            
            executeOperationInternal(
                null, 
                providers[i].getSubsystemName(), 
                providers[i].getSubsystemID(), 
                operation, 
                buffer, 
                parameters
            );
        }            
    }
    
    
    private void executeOperationInternal(String doiID,
                                  String systemName, 
                                  String subsystemID,
                                  String operation, 
                                  StringBuffer buffer,
                                  HashMap parameters)
    {                   
        // Flags are computed before lookup so that describe can use an any-instance lookup and
        // updateTraceLevel can be queued when the lookup misses.
        boolean describeOp = operation.equalsIgnoreCase("describe");
        boolean listObjectsOp = operation.equalsIgnoreCase("listDiagnosticsInstances");
        boolean updateTraceLevelOp = operation.equalsIgnoreCase("updateTraceLevel");
        IDiagnosticsProvider diagnosticsSystem = null;
        
        try
        {
            // A lookup error, such as a null ID on a multi-instance name, ends up in the buffer
            // rather than being thrown.
            diagnosticsSystem =
                findRegisteredSystem(systemName, subsystemID, describeOp);     
        }
        catch (Exception e)
        {
            buffer.append(e.getMessage());
            
            return;
        }
        
        if (diagnosticsSystem == null)
        {
            // The same full-name key is used in register, so a queued request finds its subsystem
            // when it registers.
            String sysInstanceName = generateFullName(null, systemName, subsystemID);
            
            buffer
                .append(
                    "*** Subsystem '" + sysInstanceName + "' is not registered");
            
            if (updateTraceLevelOp)
            {
                buffer
                    .append(NEWLINE)
                    .append(" The trace level will be updated when '" + sysInstanceName + "' registers");
                
                // Requests pile up per name until that subsystem registers. Duplicates are all
                // kept and all replayed. The map is shared with the synchronized register.
                synchronized (this)
                {
                    ArrayList delayedRequests = (ArrayList) 
                        m_delayedTraceRequests.get(sysInstanceName);
                
                    if (delayedRequests == null)
                    {
                        delayedRequests = new ArrayList();
                        m_delayedTraceRequests.put(sysInstanceName, delayedRequests);
                    }
                
                    // The parameters map is kept by reference. The file path has already removed
                    // subsystemID, doiID and filterTags from it, and the provider receives it when
                    // the request is replayed.
                    delayedRequests.add(new DelayedRequest(doiID,                                                        
                                                            systemName, 
                                                            subsystemID, 
                                                            operation,
                                                            parameters));
                }
            }
            
            return;
        }        
        
        // listDiagnosticsInstances and describe are handled by the manager itself; every other
        // operation goes through executeInProvider.
        if (listObjectsOp)
        {
            listInstances(systemName, subsystemID, diagnosticsSystem, buffer);
        }
        else if (describeOp)
        {
            describe(systemName, diagnosticsSystem, buffer);
        }                                  
        else
        {
            executeInProvider(diagnosticsSystem, doiID, operation, parameters, buffer);
        }           
    }
    
    
    /**
     * Joins the non-null parts with dots in the order name, ID, doiID; for example, ("d1", "a.b",
     * "2") gives "a.b.2.d1".
     */
    private static String generateFullName(String doiID, 
                                    String systemName, 
                                    String subsystemID)
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(systemName);
        
        if (subsystemID != null)
        {
            buffer
                .append(".")
                .append(subsystemID);
        }
        
        if (doiID != null)
        {
            buffer
                .append(".")
                .append(doiID);
        }
        
        return buffer.toString();
    }
    

    /**
     * Sleeps for the given number of seconds; an interrupt only ends the sleep early.
     */
    private static void doSleep(int scnds)
    {
        try
        {
            Thread.sleep(scnds * 1000);                        
        }
        catch (Exception e)
        {
            ;
        }        
    }
    
    
    /**
     * Parses the file, runs the manager's own instructions into a buffer, opens the status file in
     * append mode, writes a title and that buffer, then runs the remaining instructions straight
     * into the file.
     */
    private void processInstructionsFile(File instructionsFile)
    {
        PrintWriter writer = null;
        
        try
        {                                               
            // A parse failure jumps to the catch below, which logs to the console; nothing is
            // written to the status file.
            ArrayList<InstructionsFileParser.Instruction> instructions = InstructionsFileParser.parse(instructionsFile);
            
            StringBuffer sonicDiagBuffer = new StringBuffer();
            
            ArrayList<InstructionsFileParser.Instruction> sonicDiagInstructions = extractInstructions(instructions, true);
            ArrayList<InstructionsFileParser.Instruction> regularInstructions = extractInstructions(instructions, false);
            
            // These run before the writer is opened, so a setup statusFilePath in this file
            // already redirects this run's output.
            processInstructions(sonicDiagInstructions, null, sonicDiagBuffer);
            
            String dateString = RolloverLogger.formatTime(System.currentTimeMillis());
            
            logDiagnosticsFromFileProcessingMessage(dateString, instructionsFile);                                    
            
            // Append mode keeps earlier runs; autoflush is on, and the explicit flushes keep the
            // order of the title and buffered text.
            writer = new PrintWriter(
                new BufferedWriter(
                    new FileWriter(m_diagnosticsSys.getOutFile(), true)), true);                
            
            StringBuffer titleBuffer = new StringBuffer();

            titleBuffer
                .append("    --- ")
                .append(dateString)                    
                .append(" Executing instruction file '");
            
            titleBuffer
                .append(instructionsFile.getAbsolutePath())
                .append("' ---");
            
            writer.println(titleBuffer);

            String sonicDiagInfo = sonicDiagBuffer.toString();
            
            if (sonicDiagInfo != null && sonicDiagInfo.length() > 0)
            {
                writer.print(sonicDiagInfo);
            }

            writer.flush();
            
            // Passing a null buffer gives each instruction its own buffer, which is written and
            // flushed as soon as it finishes.
            processInstructions(regularInstructions, writer, null);
            
            if (regularInstructions.size() + sonicDiagInstructions.size() == 0)
            {
                writer.println(NO_INSTRUCTIONS_TEXT);
                writer.flush();
            }            
        }
        catch (Exception e)
        {
            // A failure part-way through leaves earlier output in the status file and sends the
            // stack trace to the console.
            UnblockingPrintln(
                "Failed to process the '" 
                    + instructionsFile.getAbsolutePath() 
                    + "' instructions file. Caused by...");
            
            UnblockingPrintln(getThrowableStack(e));
        }
        finally
        {
            // Closing in finally releases the file even when processing throws.
            if (writer != null)
            {
                try
                {
                    writer.close();                    
                }
                catch (Exception e)
                {
                    ;
                }                                    
            }
        }
    }
    
    
    /**
     * The shutdown file's first line is a nonzero ID and its optional second line is "true" to
     * force a halt. A missing or unparsable ID leaves the ID at 0 and nothing happens.
     */
    private void startShutdown(IShutdown shutdownInterface)
    {
    	long tmpID = 0;
    	boolean forcedShutdown = false;
    	BufferedReader reader = null;
    	
        try 
        {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(m_shutdownFile)));

            String line = reader.readLine();
            // A missing first line makes line null, which throws and is swallowed, leaving the ID
            // at 0.
            tmpID = (new Long(line.trim())).longValue();
            
            try
            {
                // A missing or unparsable second line leaves the forced flag false.
                line = reader.readLine();
                forcedShutdown = new Boolean(line.trim()).booleanValue();
            }
            catch (Exception e)
            {
                ;
            }
        }
        catch (Exception e)
        {
            ;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();                    
                }
                catch (Exception e)
                {
                    ;
                }
            }
        }
    	
        // The file is kept when no valid ID was read, so the next polling cycle tries again.
        if (tmpID == 0)
        {
        	return;
        }
    	
		// The file is deleted before acting, so later cycles do not repeat the shutdown.
		m_shutdownFile.delete();
        
		final long callerID = tmpID;
		final String forcedMessage = 
		    forcedShutdown ? " - the forced flag is on - calling Runtime.getRuntime().halt(0)" : "";
		
        UnblockingPrintln(
        		"Detected file \""
                + m_shutdownFile.getAbsolutePath()
                + "\" with ID " 
                + callerID
                + forcedMessage
                );        

        // forcedShutdown returns when the IDs do not match, and the normal callback below still
        // runs.
        if (forcedShutdown)
        {
            forcedShutdown(callerID);
        }                
		
		// The callback runs on its own daemon thread so the polling loop is not blocked by it.
		Thread shutdownThread = new Thread("com.bradetec.sdf.impl.DiagnosticsManager shutdown Thread")
        {
		    public void run() 
		    {
		        if (shutdownInterface != null)
		        {
		            shutdownInterface.shutdownCallback(callerID);
		        }
		    }
        };
		
		shutdownThread.setDaemon(true);
		shutdownThread.start();
    }    
    
    
    /**
     * Halts only if a startup timestamp file exists, is readable, and holds a value equal to the
     * caller's ID; for example, 42 in the file and ID 42. Runtime.halt skips shutdown hooks and
     * finalization.
     */
    private void forcedShutdown(long callerID)
    {   
        long startupTimestamp = 0;
        BufferedReader reader = null;
      
        try 
        {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File("start_timestamp"))));

            String line = reader.readLine();
            startupTimestamp = (new Long(line.trim())).longValue();            

        }
        catch (Exception e)
        {
            ;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();                    
                }
                catch (Exception e)                
                {
                    ;
                }
            }
        }
        
        // An unreadable file, or a value of 0, means no halt.
        if (startupTimestamp == 0)
        {
            return;
        }

        if (callerID == startupTimestamp)
        {
            Runtime.getRuntime().halt(0);
        }        
    }
    
    
    /**
     * Console line in the form "[time] (info)", naming the instructions file and the status file
     * it writes to.
     */
    private void logDiagnosticsFromFileProcessingMessage(String dateString, 
            File instructionsFile)
    {
        StringBuffer logEntry = new StringBuffer();
                
        logEntry.append('[').append(dateString).append("] (info) ");
        
        logEntry
            .append("Executing diagnostics instructions from '")
            .append(instructionsFile.getAbsolutePath())
            .append("'; ");
        
        logEntry
            .append("status output is written to '")
            .append(m_diagnosticsSys.getOutFile().getAbsolutePath())
            .append('\'');
        
        UnblockingPrintln(logEntry.toString());    
    }
    
    
    /**
     * String version of processInstructionsFile: all output goes into one status buffer, which is
     * returned, so output from the manager's own instructions comes before the header.
     */
    private String processInstructionsString(String instructionsString)
    {        
        StringBuffer statusBuffer = new StringBuffer();
        
        try
        {          
            ArrayList<InstructionsFileParser.Instruction> instructions = InstructionsFileParser.parse(instructionsString);
            
            ArrayList<InstructionsFileParser.Instruction> sonicDiagInstructions = extractInstructions(instructions, true);
            ArrayList<InstructionsFileParser.Instruction> regularInstructions = extractInstructions(instructions, false);
            
            processInstructions(sonicDiagInstructions, null, statusBuffer);                                
            
            String dateString = RolloverLogger.formatTime(System.currentTimeMillis()); 
            
            // Logs the instruction lines to the console before the regular instructions run.
            logRemoteDiagnosticsProcessingMessage(dateString, instructions);
            
            statusBuffer
                .append("    --- ")
                .append(dateString)                   
                .append(" Executing remote diagnostics instructions ---")
                .append(NEWLINE);
            
            // Adds notices for setup keys that concern file-driven runs; the setup instructions
            // have already executed above.
            warnAboutNoops(sonicDiagInstructions, statusBuffer);
               
            // With no writer, invalid syntax lines produce no output in this path.
            processInstructions(regularInstructions, null, statusBuffer);
            
            if (regularInstructions.size() + sonicDiagInstructions.size() == 0)
            {
                statusBuffer
                    .append(NO_INSTRUCTIONS_TEXT + NEWLINE);
            }            
        }
        catch (Throwable th)
        {
            // Any Throwable is caught. The caller receives the status so far plus the cause, and
            // the console also gets the stack trace.
            statusBuffer
                .append("Failed to process remote diagnostics instructions. Caused by: ")
                .append(th.toString())
                .append(NEWLINE);              
            
            StringBuffer logEntry = new StringBuffer(statusBuffer);
            logEntry.append(getThrowableStack(th));
            
            UnblockingPrintln(logEntry.toString());
        }
                
        return statusBuffer.toString(); 
    }
    
    
    /**
     * A single instruction is logged on the same line; several go one per indented line; none
     * gives the no-instructions text.
     */
    private void logRemoteDiagnosticsProcessingMessage(String dateString, 
            ArrayList<InstructionsFileParser.Instruction> instructions)
    {
        StringBuffer logEntry = new StringBuffer();

        logEntry.append('[').append(dateString).append("] (info) ");

        logEntry.append("Executing remote diagnostics instructions: ");        

        if (instructions.isEmpty())
        {
            logEntry.append(NO_INSTRUCTIONS_TEXT);                                    
        }
        else if (instructions.size() == 1)
        {
            logEntry.append(instructions.get(0).getInstructionLine().trim());
        }
        else
        {
            Iterator iter = instructions.iterator();
            
            while(iter.hasNext())
            {
                logEntry.append(NEWLINE).append("  ")
                    .append(((InstructionsFileParser.Instruction) iter.next()).getInstructionLine().trim());                
            }
        }

        UnblockingPrintln(logEntry.toString());            
    }
    
    
    /**
     * Matches the instruction name "setup" exactly and case-sensitively, and checks only for the
     * presence of each key.
     */
    private void warnAboutNoops(ArrayList<InstructionsFileParser.Instruction> sonicDiagInstructions, StringBuffer statusBuffer)
    {
        Iterator iter = sonicDiagInstructions.iterator();
        
        while(iter.hasNext())
        {            
            InstructionsFileParser.Instruction instruction = (InstructionsFileParser.Instruction) iter.next();
            
            if (instruction.getInstructionName().equals("setup"))
            {
                HashMap params = instruction.getParameters();
                
                if (params != null)
                {
                    if (params.containsKey("processInstructionsFileCount"))
                    {
                        statusBuffer
                            .append("*** '")
                            .append("processInstructionsFileCount")
                            .append("' is ignored in remote diagnostics")
                            .append(NEWLINE);                      
                    }
                    
                    if (params.containsKey("statusFilePath"))
                    {
                        statusBuffer
                            .append("*** '")
                            .append("statusFilePath")
                            .append("' is ignored in remote diagnostics")
                            .append(NEWLINE);    
                    }                    
                }
            }            
        }        
    }

    
    /**
     * Splits instructions by whether their subsystem name equals the manager's own name, exactly.
     * Lines with bad syntax go only into the non-manager list, so they are reported once.
     */
    private ArrayList<InstructionsFileParser.Instruction> extractInstructions(ArrayList<InstructionsFileParser.Instruction> instructions,
                                            boolean sonicDiag)
    {
        ArrayList<InstructionsFileParser.Instruction> outList = new ArrayList<>();

        Iterator iter = instructions.iterator();

        while (iter.hasNext())
        {
            InstructionsFileParser.Instruction instruction =
                (InstructionsFileParser.Instruction) iter.next();

            if (instruction.isSyntaxOK() == false)
            {
                if (sonicDiag == false)
                {
                    outList.add(instruction);
                }

                continue;
            }
            
            boolean sonicDiagInstruction = 
                instruction.getSubsystemName().equals("sonic.diagnostics");
            
            if (sonicDiag && sonicDiagInstruction)
            {
                outList.add(instruction);
            }
            else if (sonicDiag == false && sonicDiagInstruction == false)
            {
                outList.add(instruction);
            }
        }

        return outList;
    }			


	/**
	 * Runs each instruction through executeOperation. With a writer, each instruction's output is
	 * written at once; without one, all output goes into the given buffer.
	 */
	private void processInstructions(ArrayList<InstructionsFileParser.Instruction> instructions, PrintWriter writer, 
			StringBuffer buffer) throws Exception
	{
		Iterator iter = instructions.iterator();
		
		while(iter.hasNext())
		{
			InstructionsFileParser.Instruction instruction = (InstructionsFileParser.Instruction) iter.next();
			
			// Bad syntax is reported only when a writer exists.
			if (instruction.isSyntaxOK() == false)
			{
                if (writer != null)
                {
                    writer.println("*** Invalid syntax: " + 
                        instruction.getInstructionLine() + NEWLINE);
                }
				 
				continue;
			}
            
            HashMap parameters = instruction.getParameters();
            String subsystemID = null;
            String doiID = null;
            String[] tags = null;
            
            if (parameters != null)
            {                         
                // These keys are removed so that providers receive only their own parameters;
                // filterTags becomes a tag array, or null when it is empty.
                subsystemID = (String) parameters.remove("subsystemID");
                doiID = (String) parameters.remove("doiID");
                tags = tagListToArray((String) parameters.remove("filterTags"));
            }

            StringBuffer opBuffer = buffer != null ? buffer : new StringBuffer();

            appendExecStatement(
                instruction.getInstructionName(), 
                doiID, 
                instruction.getSubsystemName(), 
                subsystemID, 
                opBuffer
            );
            
            executeOperation(
                instruction.getInstructionName(), 
                instruction.getSubsystemName(),                                                  
                tags, 
                subsystemID, 
                doiID,  
                opBuffer,
                parameters
            );
            
            // A blank line separates the output of consecutive instructions.
            opBuffer.append(NEWLINE + NEWLINE);
            
            if (writer != null)
            {
                writer.print(opBuffer);
                writer.flush();
            }            
		}		
	}
    
    
    /**
     * Appends a heading line, for example " - Executing dumpState in a.b.2".
     */
    private static void appendExecStatement(String op,
            String doiID,
            String subsysName,
            String subsysID,
            StringBuffer buffer)
    {
        buffer
            .append(" - Executing ")
            .append(op)
            .append(" in ")
            .append(generateFullName(doiID, subsysName, subsysID))
            .append(NEWLINE);                    
    }
    
    
    /**
     * Built for wildcard names that also carry an ID; it is thrown by executeOperation, not
     * appended to the buffer.
     */
    private DiagnosticsException getUniquenessException(String subsysName)
    {
        return new DiagnosticsException("A wild card is specified in the "
            + "following subsystem '"
            + subsysName
            + "'; that requires that no "
            + "doiID"
            + " parameter and no "
            + "subsystemID"
            + " parameter are specified");       
    }
    
    
    /**
     * The manager's own provider. It is an inner class so that its operations can reach the
     * registry listings and the instructions file path.
     */
    class DiagnosticsSubsystem extends AbstractDiagnosticsProvider 
	{
        private int m_numExecutions; 
        private File m_statusFile;
    
        DiagnosticsSubsystem(String subsystemName)
        {
            super(subsystemName);
    
            init();        
        }
        
        /**
         * Called at construction and by the polling thread before each changed file runs; it
         * restores the default status file and a count of 1.
         */
        final void init()
        {
            m_statusFile = statusFileFromInstructionsFile();
            
            m_numExecutions = 1;            
        }
    
        File getOutFile()
        {
            return m_statusFile;
        }
    
        int getNumExecutions()
        {
        	return m_numExecutions;
        }
    
        void setContext(IDiagnosticsContext diagContext)
        {
            m_diagnosticsContext = diagContext;
        }
        
        /**
         * Reached through executeInProvider's default branch. dumpState instead arrives through
         * appendStateDump, and unknown names get a "not implemented" line.
         */
        public void executeOperation(String doiID, 
                String operation, 
                HashMap parameters,
                StringBuffer buffer)
        {    
            if (operation.equalsIgnoreCase("setup"))
            {
                setup(parameters, buffer);
            }
            else if (operation.equalsIgnoreCase("describeAll"))
            {        
                DiagnosticsManager.this.describeAll(buffer);
            }
            else if (operation.equalsIgnoreCase("listAll"))
            {        
                DiagnosticsManager.this.listAll(buffer);
            }        
            else if (operation.equalsIgnoreCase("help"))
            {        
                printFromFileToBuffer(HELP_TEXT_PATH, buffer);
            }    
            else
            {        
            	buffer.append(operation).append(" not implemented").append(NEWLINE);
            }
        }
        
        
        public String describe()
        {
            return DiagnosticsManager.DESCRIPTION_TEXT;
        }
    
        
        public String[] getOperations()
        {
            return DiagnosticsManager.OPERATIONS;
        }
        
        
        /**
         * Exact-key lookup; a name that is not among the descriptor keys returns null.
         */
        public HashMap describeParameters(String operationName)
        {
            return (HashMap) DiagnosticsManager.PARAM_DESCRIPTOR.get(operationName);
        } 
    
            
        /**
         * Lists the registered subsystems and then describes each of them.
         */
        public void appendStateDump(String doiIDNotUsed, 
                HashMap parameters, 
                StringBuffer buffer)
        {
            DiagnosticsManager.this.listAll(buffer);
            buffer
                .append(NEWLINE)
                .append(" * Diagnostics subsystem descriptions")
                .append(NEWLINE);
                    
            DiagnosticsManager.this.describeAll(buffer);            
        }        

    
        /**
         * statusFilePath is applied before the count is parsed. A non-numeric count throws
         * NumberFormatException, which executeInProvider reports, and the new path stays in
         * effect.
         */
        private void setup(HashMap processParameters, StringBuffer buffer)
        {            
            String tmp = (String) 
                processParameters.get("statusFilePath");
            
            if (tmp != null)
            {                
                m_statusFile = new File(tmp);
            }
    
            tmp = (String) 
                processParameters.
                get("processInstructionsFileCount");
    
            if (tmp != null)
            {
                m_numExecutions = new Integer(tmp).intValue();
            }                
    
            buffer.append("statusFilePath")
                .append(" is set to ")
                .append(m_statusFile.getAbsolutePath())
                .append(NEWLINE);
    
            buffer.append("processInstructionsFileCount")
            .append(" is set to ")
            .append(new Integer(m_numExecutions).toString())
                .append(NEWLINE);
        }
    
        
        private File statusFileFromInstructionsFile()
        {
            // Uses the absolute path so that getParent returns the instructions file's directory
            // even when the configured path is a bare file name.
            File instructionsFile = new File(DiagnosticsManager.this.m_instructionsFile.
                    getAbsolutePath());
            
            String statFileDir = instructionsFile.getParent();
            
            return new File(statFileDir, "SonicDiagnostics.status");
        }
    }


    /**
     * An updateTraceLevel call saved until its subsystem registers; it is an inner class so it can
     * call executeInProvider.
     */
    class DelayedRequest
    {
        private String m_doiID;
        private String m_systemName;
        private String m_subsystemID;
        private String m_operation;
        private HashMap m_parameters;                

        DelayedRequest(String doiID,
                        String systemName, 
                        String subsystemID, 
                        String operation,
                        HashMap parameters)                     
        {
            m_doiID = doiID;
            m_systemName = systemName;
            m_subsystemID = subsystemID;
            m_operation = operation;
            m_parameters = parameters;            
        }               
        
        /**
         * Output goes to a buffer that is discarded, because no caller is waiting for it when
         * register replays the request.
         */
        void executeDelayedInProvider(IDiagnosticsProvider provider)
        {
            try
            {
                StringBuffer throwAwayBuffer = new StringBuffer();

                executeInProvider(provider, m_doiID, m_operation, m_parameters, throwAwayBuffer);
            }
            catch (Exception e)
            {
                throw new DiagnosticsException("Failed to execute "
                        + m_operation
                        + " in "
                        + m_systemName
                        + ": "
                        + e.toString());
            }
        }        
    }
	
	
    /**
     * Single-instance provider used in tests, tagged "comm", with a fixed list of object
     * instances.
     */
    static class TestSubsystem extends AbstractDiagnosticsProvider
    {
        TestSubsystem(String subsystemName)
        {
            super(subsystemName);
        }
        
        public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
        {
            System.out.println("updateTraceLevel doiID " + doiID + " param " + parameters);            
        }
        
        public String describe()
        {
            return "Tests single instance diagnostics providers";
        }
        
        /**
         * @return The tags this test subsystem is tagged with
         */
        public String[] getTags()
        {
            return new String[] {"comm"};
        }

        /**
        * Returns a list of the diagnostics object instance names (e.g. host-socket://tcp://3388) 
        * this diagnostics provider can provide. For some diagnostics providers this list may 
        * be very large - making a call to this method too costly.
        * 
        * @return List of diagnostics object instances
        */
        public String[] getDOInstances()
        {
            return new String[]
            {
                "listener-tcp://2370",  "listener-tcp://2371",  "sender-tcp://2370",
                "sender-tcp://2371",
            };
        }
        
        public void test(HashMap parameters, StringBuffer buffer)
        {
            buffer.append(m_subsystemName).append(" tested").append(parameters.toString());
        }
    }
    
    
    /**
     * Sets the inherited m_subsystemID, so register stores it in the per-ID map under its name.
     */
    static class TestMultiInstSubsystem extends AbstractDiagnosticsProvider
    {
        TestMultiInstSubsystem(String subsystemName, String id)
        {
            super(subsystemName);
            
            m_subsystemID = id;
        }
        
        public String describe()
        {
            return "Tests single instance diagnostics providers";
        }
        
        /**
         * @return The tags this test subsystem is tagged with
         */
        public String[] getTags()
        {
            return new String[] {"ssl", "comm"};
        }
        
        public void test(HashMap parameters, StringBuffer buffer)
        {
            buffer.append(m_subsystemName).append(" tested").append(parameters.toString());
        }
    }

    static class TestMFComponent extends AbstractMFComponentTracing
    {
        /**
         * Field initializers run after the super constructor, so the mask reflects the state that
         * constructor set up.
         */
        Integer mask = getMFComponentCurrentMask();
        
        TestMFComponent(String diagSubsysName, String maskNameToIntMap)
        {            
            super(diagSubsysName, maskNameToIntMap);
        }   
        
        private Integer getMFComponentCurrentMask()
        {
            return getCurrentMask();
        }
        
        /**
         * Calls the inherited update first, then re-reads the mask and prints it.
         */
        public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, 
                StringBuffer buffer)
        {
            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            
            mask = getCurrentMask();
            
            System.out.println("The current mask is " + mask);
        }
    }
    
    
    /**
     * Callback for tests that only prints the ID passed by startShutdown.
     */
    static class TestShutdown implements IShutdown
    {
        public void shutdownCallback(long callerID) 
        {
            System.out.println("Shudown called with ID " + callerID);            
        }
    }    
    
    
    /**
     * Prints on a daemon thread and then waits one second, so a blocked System.out cannot hang the
     * caller; each call costs about a second even when printing is quick.
     */
    private void UnblockingPrintln(final String s)
    {       
        Thread t = new Thread() 
        {
            public void run()
            {
               System.out.println(s);
            }
        };
        
        t.setDaemon(true);
        
        t.start();
        
        try
        {
            Thread.sleep(1000);
        }
        catch (Exception e1)
        {
            ;
        }
    }
    
    
    /**
     * Returns a throwable stack as a string
     */
    private String getThrowableStack(Throwable t)
    {
        // Closing the writer flushes the trace into the byte stream before it is turned into a
        // string.
        ByteArrayOutputStream bst = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bst);       
    
        
        // Put the throwable stack trace into a string
        t.printStackTrace(pw);
        pw.close();
        
        return bst.toString();    
    }
}
