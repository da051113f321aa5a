package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import lombok.SneakyThrows;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.dispatch.DexUtils;

/**
 * A logger for weaving operations.
 */
public final class WeavingReport {

    /** static instance. **/
    private static WeavingReport instance;

    /** Flag for enabled/disabled. */
    private boolean enabled = false;

    /** Classes log file. */
    private FileOutputStream classesStream = null;

    /** Weaving log file. */
    private FileOutputStream weavingStream = null;

    /** Output directory. */
    private File outputDirectory = new File(AppWrapper.getOutputDirectory());

    /**
     * Prevents external instantiation.
     */
    private WeavingReport() {
    }

    /**
     * Returns the instance.
     *
     * @return the instance
     */
    public static WeavingReport getInstance() {
        if (instance == null) {
            instance = new WeavingReport();
        }

        return instance;
    }

    /**
     * The next getInstance builds a fresh report: it starts disabled, opens no streams, and
     * re-reads AppWrapper.getOutputDirectory(). Streams of the dropped instance are not closed
     * here.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Enables the report.
     *
     * @param aEnable whether to enable (true) or disable (false) the report
     */
    public final void setEnabled(final boolean aEnable) {
        // Must be set before open(). Recording while enabled writes to the streams that open()
        // creates, and they stay null until then.
        enabled = aEnable;
    }

    /**
     * Opens the report.
     *
     * @throws FileNotFoundException if a report file cannot be created
     */
    public final void open() throws FileNotFoundException {
        // When disabled, no files are created, and close and the record methods do nothing.
        if (enabled) {
            final String path = outputDirectory.getAbsolutePath();

            // FileOutputStream truncates an existing file. The header line is written before any
            // record.
            classesStream = new FileOutputStream(path + File.separator + "iclasses.csv");
            ClassEntry e = new ClassEntry(this);
            e.writeHeader(classesStream);

            // If this fails, classesStream is already open and stays open.
            weavingStream = new FileOutputStream(path + File.separator + "iweaving.csv");
            WeavingEntry we = new WeavingEntry(this);
            we.writeHeader(weavingStream);
        }
    }

    /**
     * Closes the report.
     *
     * @throws java.io.IOException if an output operation failed
     */
    @SneakyThrows
    public final void close() {
        // open() must have run while enabled, or both streams are still null here.
        if (enabled) {
            IOException pending = null;

            // flush and close both streams
            for (FileOutputStream stream : Arrays.asList(classesStream, weavingStream)) {
                // Each stream is closed in its own try, so a failure on one does not stop the
                // other from closing.
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException ex) {
                    pending = ex;
                }
            }

            // Only the last IOException is rethrown. @SneakyThrows lets this checked exception
            // pass without a throws clause.
            if (pending != null) {
                throw pending;
            }
        }
    }

    /**
     * Records a class entry in log.
     *
     * @param isAppClass a flag to determine if the class is part of the App Class Path
     */
    public final void recordClass(
            final String className,
            final String superClassName,
            final String sdkName,
            final boolean isActivity,
            final boolean isLauncherActivity,
            final boolean isService,
            final boolean isReceiver,
            final boolean isView,
            final boolean isWebView,
            final boolean isWebViewClient,
            final boolean isAppClass,
            final boolean isProvider,
            final boolean isFragment,
            final boolean isActivityLifecycleCallbacks,
            final boolean isMediaCompletionListener,
            final boolean isOnClickListener,
            final boolean isOnTouchListener,
            final boolean isServiceConnection) {

        // Each call appends one CSV line; CsvRecord swallows write errors.
        if (enabled) {
            ClassEntry e = new ClassEntry(this);
            e.className = className;
            e.superName = superClassName;
            e.sdkName = sdkName;
            e.isActivity = isActivity;
            e.isLauncherActivity  = isLauncherActivity;
            e.isService = isService;
            e.isReceiver = isReceiver;
            e.isView = isView;
            e.isWebView = isWebView;
            e.isWebViewClient = isWebViewClient;
            e.isAppClass = isAppClass;
            e.isProvider = isProvider;
            e.isFragment = isFragment;
            e.isActivityLifecycleCallbacks = isActivityLifecycleCallbacks;
            e.isOnClickListener = isOnClickListener;
            e.isOnTouchListener = isOnTouchListener;
            // The order in which flags are tested in ClassEntry.toString decides the single
            // ClassType value written.
            e.writeRecord(classesStream);
        }
    }

    /**
     * Records an entry in log.
     *
     * @param containingClass the class in which the code was injected
     * @param containingMember the name of the member in which the code was injected
     * @param sdkName target name of SDK being injected (if known)
     * @param type the injection type
     * @param calledClass the class type which the method called belongs to
     * @param calledMember the member called
     * @param details details about the injection
     */
    private void recordWeaving(
            final String containingClass,
            final String containingMember,
            final String sdkName,
            final WeavingType type,
            final String calledClass,
            final String calledMember,
            final String details) {

        // The called class and member may be null; they are written as empty fields.
        if (enabled) {
            WeavingEntry e = new WeavingEntry(this);
            e.containingClass = containingClass;
            e.containingMethod = containingMember;
            e.sdkName = sdkName;
            e.weavingType = type;
            e.calledClass = calledClass;
            e.calledMember = calledMember;
            e.details = details;
            e.writeRecord(weavingStream);
        }
    }

    /**
     * Records an entry in log.
     *
     * @param clsName the class to which the member belongs
     * @param method the method in which the code was injected
     * @param sdkName the target SDK being weaved in
     * @param type the injection type
     * @param details details about the injection
     */
    public final void recordWeavingDetails(
        final String clsName,
        final Method method,
        final String sdkName,
        final WeavingType type,
        final String details) {

        // No called class or member applies here, so those columns stay empty.
        recordWeaving(clsName,
                DexUtils.describeMethod(method),
                sdkName,
                type, null, null, details);
    }

    /**
     * Records an entry in log.
     *
     * @param clsName the class to which the member belongs
     * @param method the method in which the code was injected
     * @param sdkName the target SDK being weaved in
     * @param ref the reference to the element being injected into, if any
     * @param details details about the injection
     */
    public final void recordConstructor(
            final String clsName,
            final Method method,
            final String sdkName,
            final MethodReference ref,
            final String details) {

        // ref must be non-null, since its defining class is read.
        recordWeaving(clsName,
                DexUtils.describeMethod(method),
                sdkName,
                WeavingType.CTOR,
                ref.getDefiningClass(),
                DexUtils.describeMethodReference(ref), null);
    }

    /**
     * Records an entry in log.
     *
     * @param clsName the class to which the member belongs
     * @param method the method in which the code was injected
     * @param sdkType the target SDK being weaved in
     * @param ref the reference to the element being injected into, if any
     * @param details details about the injection
     */
    public final void recordMethod(
            final String clsName,
            final Method method,
            final String sdkType,
            final MethodReference ref,
            final String details) {

        recordWeaving(clsName,
                DexUtils.describeMethod(method), sdkType,
                WeavingType.METHOD,
                ref.getDefiningClass(),
                DexUtils.describeMethodReference(ref), null);
    }

    /**
     * Records an entry in log.
     *
     * @param clsName the class to which the member belongs
     * @param method the method in which the code was injected
     * @param sdkType the target SDK being weaved in
     * @param ref the reference to the element being injected into, if any
     * @param details details about the injection
     */
    public final void recordParamNotNull(
            final String clsName,
            final Method method,
            final String sdkType,
            final MethodReference ref,
            final String details) {

        recordWeaving(clsName, DexUtils.describeMethod(method),
                sdkType,
                WeavingType.PARAMNOTNULL,
                ref.getDefiningClass(),
                DexUtils.describeMethodReference(ref), null);
    }

    /**
     * Records an entry in log.
     *
     * @param clsName the class to which the member belongs
     * @param method the method in which the code was injected
     * @param sdkType the target SDK being weaved in
     * @param subType the sub type of partial weaving
     * @param ref the reference to the element being injected into, if any
     * @param details details about the injection
     */
    public final void recordPartial(
            final String clsName,
            final Method method,
            final String sdkType,
            final String subType,
            final MethodReference ref,
            final String details){

        // withDetail stores subType on the shared PARTIAL constant, so it stays set for later uses
        // until replaced.
        recordWeaving(clsName,
                DexUtils.describeMethod(method),
                sdkType,
                WeavingType.PARTIAL.withDetail(subType),
                ref.getDefiningClass(),
                DexUtils.describeMethodReference(ref), null);
    }
}
