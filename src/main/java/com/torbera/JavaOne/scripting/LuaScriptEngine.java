/*
 * Runs compiled Lua scripts on one background thread against a single shared Lua state, and lets
 * those scripts hand UI work to the activity's UI thread while they block until it finishes.
 * getInstance builds the engine on first use and calls initialize, which sets up the executor, the
 * lock, the Lua state, the converters, the standard libraries and the exposed wrapper classes.
 * runScript queues a task, and runThreadedScript binds the view and control into the state, runs
 * the byte code, unbinds them and then posts the completion callback. runUiOperation,
 * waitForUiThread and signalUiThreadDone share scriptLock, scriptCondition and the
 * waitingForUiThread flag.
 */
package com.torbera.JavaOne.scripting;

import android.content.DialogInterface;
import android.util.Log;

import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.GlobalScript;
import com.torbera.JavaOne.configobjects.Script;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FindView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.ListBuilderView;
import com.torbera.JavaOne.util.PyxisLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.converter.LuaNumberConverter;
import se.krka.kahlua.converter.LuaTableConverter;
import se.krka.kahlua.integration.expose.LuaJavaClassExposer;
import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.stdlib.CoroutineLib;
import se.krka.kahlua.stdlib.MathLib;
import se.krka.kahlua.stdlib.OsLib;
import se.krka.kahlua.stdlib.StringLib;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaState;

/**
 * Instances of this class are used to execute and manage scripts during program execution.
 */
public class LuaScriptEngine implements IScriptEngine {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LuaScriptEngine instance;

    /**
     * A single-thread executor, so queued scripts run one after another in submission order on the
     * same Lua state.
     */
    private ExecutorService threadpool;
    /**
     * Shared by every script, so globals set by one script stay visible to later ones until
     * initialize builds a new state.
     */
    private LuaState state;
    /**
     * Reset to Success before each script runs, and set to Failure on an exception unless it
     * already holds SaveCancelled.
     */
    private ScriptStatus status;
	private LuaJavaClassExposer exposer;
	
	/**
	 * Futures of submitted script tasks; runScript removes the finished ones when it checks for a
	 * running task.
	 */
	private ArrayList<Future<?>> runningTasks = new ArrayList<Future<?>>();
    
    /**
     * Cleared by the UI runnable after it signals, so runUiOperation can skip waiting when the
     * runnable has already finished.
     */
    private boolean needsToWait = true;
    /**
     * Set on the UI thread and rethrown on the script thread that called runUiOperation.
     */
    private RuntimeException caughtUiException = null;
    
    /**
     * Guarded by scriptLock; waitForUiThread keeps waiting while it is true.
     */
    private boolean waitingForUiThread;
    private ReentrantLock scriptLock;
    private Condition scriptCondition;
	
	LuaScriptEngine() { }

    /**
     * Builds the engine and initializes it on the first call; every later call returns the same
     * instance.
     */
    public static LuaScriptEngine getInstance()
    {
    	if(instance == null)
    	{
    		instance = new LuaScriptEngine();
            instance.initialize();
    	}
    	return instance;
    }

    @Override
	public void initialize() {
        // Created only on the first initialize, so calling it again keeps the same script thread
        // but replaces the Lua state.
        if (threadpool == null)
            threadpool = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Script Engine Thread");
                }
            });
    	
    	// lock for synchronizing ui operations.  Is initialized only once.
    	if(scriptLock == null)
    	{
    		scriptLock = new ReentrantLock();
    		scriptCondition = scriptLock.newCondition();
    	}
    	
    	status = ScriptStatus.Success;
        state = new LuaState(System.out);
        
        // The converters must be installed before the exposer is built, because the exposer uses
        // them to map values between Java and Lua.
        LuaConverterManager converters = new LuaConverterManager();
        LuaNumberConverter.install(converters);
        LuaTableConverter.install(converters);
        PyxisLib.installEnumConverters(converters);

        exposer = new LuaJavaClassExposer(state, converters);

        PyxisLog.d("PyxisScripting", "Initializing the script engine");

		BaseLib.register(state);
		StringLib.register(state);
		MathLib.register(state);
		CoroutineLib.register(state);
		OsLib.register(state);
		// Registering the compiler lets scripts compile Lua source at run time as well as run
		// precompiled byte code.
		LuaCompiler.register(state);


		PyxisLib.exposeEnumerations(state, converters);
		exposer.exposeGlobalFunctions(PyxisLib.library());
		exposer.exposeClass(FormViewScriptWrapper.class);
		exposer.exposeClass(ControlScriptWrapper.class);
		exposer.exposeClass(DatastoreScriptWrapper.class);

		DatastoreScriptWrapper.registerSyncDatastore(state);
		DatastoreScriptWrapper.registerPropertyDatastore(state);

        LuaLoader.loadLibraries(state);
    }

    /**
     * Called from the script thread. The flags are reset before the runnable is posted, so the UI
     * thread's updates to them cannot be overwritten afterwards. After r runs, form and find views
     * are laid out again and list builders are notified, so that the change shows on screen. A
     * RuntimeException thrown on the UI thread is rethrown here, and it reaches
     * handleScriptException through the running script.
     */
    @Override
    public void runUiOperation(final Runnable r, final BaseView v) {
    	needsToWait = true;
    	caughtUiException = null;
    	waitingForUiThread = true;
        BaseActivity a = v.getActivity();
        a.runOnUiThread(new Runnable() {
            public void run() {
            	try
            	{
            		r.run();
            		if (v instanceof FormView)
            			((FormView) v).getCurrentDataView().relayout();
            		if (v instanceof FindView)
            			((FindView) v).getCurrentDataView().relayout();

                    if(v instanceof ListBuilderView)
                        ((ListBuilderView) v).notifyDataSetChanged();
            	}
            	catch(RuntimeException e)
            	{
            		caughtUiException = e;
            	}
            	finally
            	{
            	    // Kept in finally so the waiting script thread is released even when r throws.
            	    signalUiThreadDone();
            		needsToWait = false;
            	}
            }
            
        });
        if (needsToWait)
        {
    		waitForUiThread();
        }
        if(caughtUiException != null)
        {
        	throw(caughtUiException);
        }
    }
    
    /**
     * Waits in a loop so that a wakeup that comes before the flag is cleared sends the thread back
     * to waiting; an interrupt prints its trace and ends the wait.
     */
    private void waitForUiThread()
    {
        scriptLock.lock();
        try
        {
        	while(waitingForUiThread)
        	{
        		scriptCondition.await();
        	}
        }
        catch(InterruptedException e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	scriptLock.unlock();
        }
    }
    
    private void signalUiThreadDone()
    {
        scriptLock.lock();
        try
        {
        	// The flag is changed under the lock before signalling, so the waiter sees it as false
        	// when it checks again.
        	waitingForUiThread = false;
        	scriptCondition.signal();
        }
        finally
        {
        	scriptLock.unlock();
        }
    }
    
    /**
     * Queues each global script in iteration order, with no view, no control and no callback.
     */
    public void executeScriptsInCollection(ConfigCollection<GlobalScript> configCollection) {
    	for(Script s : configCollection)
    		runScript(s);
    }


    public ScriptStatus getStatus() {
        return status;
    }

    public void setStatus(ScriptStatus status) {
        this.status = status;
    }
    
    private void runScript(Script s)
    {
    	runScript(s, null, null);
    }

    public boolean runScript(final Script s, final BaseView v, final Runnable runAfterDialog) {
    	return runScript(s, v, null, runAfterDialog);
    }

    /**
     * Returns true once the script is queued, not once it succeeds. Global scripts skip the busy
     * check. For any other script, the futures are scanned from the end so that removing one does
     * not shift the indices still to visit. For example, with a running future at index 0 and a
     * finished one at index 1, index 1 is removed first, then index 0 is found running and the
     * method returns false.
     */
    public boolean runScript(final Script s, final BaseView v, final IFormElement control, final Runnable runAfterDialog) {
        if (s == null) {
            PyxisLog.d("PyxisScripting", "Null script given to script engine.");
            return false;
        }

        // make sure that only one form control script can run at a time
        if (s.getScriptType() != Script.ScriptType.Global && runningTasks != null && runningTasks.size() > 0)
        {
            for (int ii = runningTasks.size() - 1; ii >= 0; ii--)
            {
                if (runningTasks.get(ii).isDone())
                {
                    runningTasks.remove(ii);
                }
                else
                {
                    String view = "", controlName = "";
                    if (v != null && v.getCurrentViewConfig() != null)
                        view = v.getCurrentViewConfig().getViewName();
                    if (control != null)
                        controlName = control.getControlName();
                    // there is currently a script running, so lets just log what happened and return
                    PyxisLog.i("PyxisScripting", String.format("A scripting task is already executing, ignoring script %s on view %s and control %s.", s.getScriptName(), view, controlName));
                    return false;
                }
            }
        }

        runningTasks.add(threadpool.submit(new Runnable() {
            @Override
            public void run() {
                runThreadedScript(s, v, control, runAfterDialog);
            }
        }));
        
        return true;
    }

    /**
     * Binds the view and control into the Lua state only for this script and removes them after it
     * ends, so the next script does not see them. The callback is posted here only when no
     * exception was handled, because handleScriptException deals with it on failure; without an
     * activity it is never run.
     */
    private synchronized void runThreadedScript(Script s, BaseView v, IFormElement control, Runnable runAfterDialog) {
        PyxisLib.library().setCurrentView(v);
        FormViewScriptWrapper.registerThisView(state, v, this);
        ControlScriptWrapper.registerThisControl(state, control, v, this);


        boolean exceptionWasHandled = false;
        BaseActivity activity = null;
        if (v != null)
            activity = v.getActivity();
        
        try {

            runThreadedScript(s, activity);
        }
        catch (IOException e) {
            handleScriptException(e, s, activity, runAfterDialog);
            exceptionWasHandled = true;
        }catch(RuntimeException rte)
        {
        	handleScriptException(rte, s, activity, runAfterDialog);
        	exceptionWasHandled = true;
        }
        ControlScriptWrapper.deregisterThisControl(state);
        FormViewScriptWrapper.deregisterThisView(state);
        PyxisLib.library().setCurrentView(null);

        // run the finished callback on the UI thread
        if (runAfterDialog != null && !exceptionWasHandled && activity != null) {
            activity.runOnUiThread(runAfterDialog);
        }
    }

    private synchronized void runThreadedScript(Script s, BaseActivity activity)
			throws IOException {

        // Resetting first means a failure from an earlier script does not carry over into this
        // one.
        status = ScriptStatus.Success;

        if (s == null) {
            PyxisLog.d("PyxisScripting", "Null script given to script engine.");
            return;
        }

		// The closure uses the state's global environment, so it can reach the libraries and
		// wrappers registered in initialize; the call then runs it on the current script thread.
		LuaClosure closure = LuaPrototype.loadByteCode(s.getByteCodeStream(), state.getEnvironment());

		state.call(closure, null);

        PyxisLog.d("PyxisScripting", "Successfully executed script: " + s.getScriptName());
    }

    private void handleScriptException(Exception e, Script s, BaseActivity a, final Runnable runAfterDialog) {

        PyxisLog.e("PyxisScripting", "could not complete script: " + s.getScriptName(), e);
        // Keeps a SaveCancelled status instead of replacing it with Failure.
        if (status != ScriptStatus.SaveCancelled)
            status = ScriptStatus.Failure;
        if (a != null)
        {
            // At debug log level the failure is shown in a dialog and the callback waits for it to
            // close; otherwise the callback is posted at once to the UI thread.
            if (PyxisLog.CONFIGURED_LOG_LEVEL <= Log.DEBUG)
            {
                a.showInfoDialog("Script failed: " + s.getScriptName(), e.getMessage(), new PyxDialog.ResultListener() {
                    @Override
                    public void onResult(DialogInterface dialog, int result) {
                        if (runAfterDialog != null)
                            runAfterDialog.run();
                        }
                    });
            }
            else if (runAfterDialog != null)
            {
                a.runOnUiThread(runAfterDialog);
            }
        }
    }
    
}
