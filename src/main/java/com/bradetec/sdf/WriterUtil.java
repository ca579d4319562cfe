package com.bradetec.sdf;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility for various needings around writing data dumps.
 */
public class WriterUtil {

    /** File permissions are formatted as 3 groups of 3 permission characters */

    /** Pattern a valid permission mask must match */
    private static final String FILE_PERMISSIONS_REGEX =
        "([r-][w-][x-]){3}";

    /** Pattern of a permission mask that grants nothing */
    private static final String NO_FILE_PERMISSIONS_REGEX =
        "(---){3}";

    /** Separator for output stuff */
    private static final String TEXT_DUMP_SEPARATOR = "========================================================================";
    private static final String TEXT_SECTION_SEPARATOR = "------------------------------------------------------------------------";

    private static final RuntimeMXBean s_runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    private static final OperatingSystemMXBean s_opsysMXBean = ManagementFactory.getOperatingSystemMXBean();
    private static DecimalFormat s_doubleFormat = new DecimalFormat("###0.00");
    private static Method  getSystemLoadAverage_METHOD = null;

    static {
        try {
            // Looked up reflectively so that a runtime without this method leaves the field null
            // and the system load header is skipped.
            getSystemLoadAverage_METHOD = OperatingSystemMXBean.class.getMethod("getSystemLoadAverage");
        } catch (Throwable ignore) {}
    }

    /**
     * Write a preamble for the supplied {@link IStateWriter} and instruction.
     */
    public static void writeHeader(IStateWriter writer, String instruction, Map<String, String> additionalHeaders) throws IOException {
        writer.writeln(TEXT_DUMP_SEPARATOR + IDiagnosticsConstants.NEWLINE);
        writeProperty(writer, "Instruction", instruction);
        // Environment headers come first in a LinkedHashMap, so a caller header with the same key
        // replaces the value but keeps the original position.
        Map<String, String> headers = getEnvironmentProperties();
        if(additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        writeProperties(headers, writer);
        writer.writeln();
        writeProperty(writer, "Dump start time", new Date().toString());
        writer.writeln(IDiagnosticsConstants.NEWLINE + TEXT_SECTION_SEPARATOR + IDiagnosticsConstants.NEWLINE);
    }

    /**
     * Write a post-footer to the writer.
     */
    public static void writeFooter(IStateWriter writer, Map<String, String> additionalFooters) throws IOException {
        writer.writeln(IDiagnosticsConstants.NEWLINE + TEXT_SECTION_SEPARATOR + IDiagnosticsConstants.NEWLINE);
        writeProperty(writer, "Dump end time", new Date().toString());
        if(additionalFooters != null) {
        	writeProperties(additionalFooters, writer);
        }
        writer.writeln(IDiagnosticsConstants.NEWLINE);
    }

    /**
     * Writes entries in the map's iteration order; a null map throws, so callers check for null
     * first.
     */
    private static void writeProperties(Map<String, String> properties, IStateWriter writer) throws IOException {
        for (Map.Entry<String, String> envProp : properties.entrySet()) {
            writeProperty(writer, envProp.getKey(), envProp.getValue());
        }
    }

    private static void writeProperty(IStateWriter writer, String name, String value) throws IOException {
        writer.writeln(name + ": " + value);
    }

    /**
     * Rebuild an instruction that could, in theory, be re-parsed and
     * re-instructed.
     */
    public static String rebuildInstruction(IDiagnosticsProvider provider, String operation, Map<?, ?> parameters) {
        StringBuilder sb = new StringBuilder();
        sb.append(provider.getSubsystemName()).append(' ').append(operation);
        // Parameter order follows the map's iteration order, and keys and values are written
        // unquoted, so a value containing spaces or '=' cannot be split back apart.
        for (Map.Entry<?, ?> param : parameters.entrySet()) {
            sb.append(' ').append(param.getKey()).append('=').append(param.getValue());
        }
        return sb.toString();
    }

    private static Map<String, String> getEnvironmentProperties() {
		// Assumes a manager is always registered; a null container name only drops the "Container"
		// header.
		String containerName = DiagnosticsManagerAccess.getManager().getContainerName();
        // Fields that cannot be determined are reported as "<unknown>" rather than being left out,
        // except system load, which stays null and is omitted.
        String hostname = "<unknown>";
        String opsys = "<unknown>";
        String jvmVersion = "<unknown>";
        String jvmStartTime = "<unknown>";
		String processorCount = "<unknown>";
		String systemLoad = null;

        try {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {

        }
        jvmVersion = System.getProperty("java.vm.name")
            + " (" + System.getProperty("java.vendor")
            + ", " + System.getProperty("java.version")
            + ")";

        if(s_runtimeMXBean != null) {
            long startTime = s_runtimeMXBean.getStartTime();

            // A start time of zero or less counts as unavailable and keeps "<unknown>".
            if(startTime > 0) {
                jvmStartTime = new Date(startTime).toString();
            }
        }
        if(s_opsysMXBean != null) {
            opsys = s_opsysMXBean.getName() + ", " +
                    s_opsysMXBean.getVersion() + " (" + s_opsysMXBean.getArch() + ")";
			processorCount = Integer.toString(s_opsysMXBean.getAvailableProcessors());

			if(getSystemLoadAverage_METHOD != null) {
				try {
					double load = (Double) getSystemLoadAverage_METHOD.invoke(s_opsysMXBean);
					// A negative load means the platform cannot supply it, so the header is left
					// out. A value of 1.5 is written as "1.50%".
					if(load >= 0) {
						// DecimalFormat is not thread-safe, and two dumps may write headers at once
						synchronized (s_doubleFormat) {
							systemLoad = s_doubleFormat.format(load) + "%";
						}
					}
				} catch (Exception e) {
					System.err.println("Error getting value for system load:");
					// A failed reflective call is only reported on stderr so that the header is
					// still written.
					e.printStackTrace();
				}
			}
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        if(containerName != null) {
        	result.put("Container", containerName);
        }
        result.put("Host", hostname);
        result.put("Operating System", opsys);
        result.put("Java VM", jvmVersion);
        result.put("Started", jvmStartTime);
		result.put("Available Processors", processorCount);
		if(systemLoad != null) {
			result.put("Average load (over last minute)", systemLoad);
		}
        return result;
    }

    /**
     * Get an exception stack trace as a string.
     */
    public static String getExceptionAsString(Throwable t) {
        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        t.printStackTrace(p);
        // The PrintWriter is never flushed explicitly; printStackTrace on a PrintWriter writes
        // straight through to the StringWriter, so the text is complete.
        return s.toString();
    }


    /**
     * Ensures that all folders up to a specific file exist.
     * This includes root and relative paths. Non-existing folders will
     * be created, existing folders will be left untouched.
     */
    public static void ensureParentFoldersExists(Path path) throws IOException {
        // A bare file name has no parent, so there is nothing to create.
        Path parent = path.getParent();
        if (parent == null) {
            return;
        }
        Iterator<Path> it = parent.iterator();
        Path base = path.getRoot();
        while (it.hasNext()) {
            Path next = it.next();
            // Relative paths have no root, so they start at their first element
            base = base == null ? next : base.resolve(next);
            // Each directory is created one level at a time, so existing levels are left
            // untouched. If another process creates the same directory between the check and the
            // create, Files.createDirectory throws FileAlreadyExistsException.
            if( !Files.exists(base) ) {
                Files.createDirectory(base);
            }

        }
    }

    /**
     * Set the file permissions of the given file
     *
     * @param filePath the path to the file to set rights for
     * @param permissions expects a 3 part permissions format, i.e. rwx---r--
     * which would correspond to file owner(RWX)-group(none)-other(R).
     *
     * @throws IOException
     */
    public static void setFileAccessPermissions(Path filePath, String permissions) throws IOException {
        // Reject masks that are malformed or grant no permission at all
        if( !permissions.matches(FILE_PERMISSIONS_REGEX) || permissions.matches(NO_FILE_PERMISSIONS_REGEX)) {
            // A null mask throws NullPointerException before this point.
            throw new IllegalArgumentException("The file permission mask is not valid, please check and/or use the 'describe' operation for help.");
        }
        // Since this only works on Posix-compliant file systems, do not do anything if not supported (i.e. Windows)
        if( FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Set<PosixFilePermission> permissionSet = PosixFilePermissions.fromString(permissions);
            Files.setPosixFilePermissions(filePath, permissionSet);
        }
    }
}
