/*
 * Queues command requests and runs them one at a time through handlers registered by command name.
 * add() picks out the registered command names present in an instruction map and orders them so
 * that dependencies come first. It then appends one copy of the map per command and calls
 * startNextCommand(). startNextCommand() starts the head of the queue and arms a timer when the
 * handler reports it is still running. The head leaves the queue only through endCommand(), which
 * is reached from parseIntent() when a handler reports completion, from setComplete(), or from the
 * timeout task. A nonzero commandTimeStart marks the head as running, and postResponse() reads the
 * head entry's map while it builds a reply.
 */
package com.dalretec.msso.smc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.knox.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Commands {
    protected static final String TAG = "SMC Cmds";
    protected static final String PARAMETER_COMMAND = "MSSO_COMMAND";
    protected static final long EXTRA_TIMEOUT_DELAY = 1000;

    /**
     * Created eagerly; with the constructor protected, getInstance() hands out this one shared
     * object.
     */
    protected static Commands instance = new Commands();

    /**
     * Maps each command name to its handler; one handler may sit under several names, and a later
     * register() for the same name replaces the earlier handler.
     */
    protected ConcurrentHashMap<String, ICmdHandler> cmdHandlers = new ConcurrentHashMap<String, ICmdHandler>();

    /**
     * FIFO queue whose head is the running command, or the next one to run; each entry is a copy
     * of the caller's instruction map with PARAMETER_COMMAND set to its own command name.
     */
    protected LinkedList<HashMap<String, String>> commandsToExecute = new LinkedList<HashMap<String, String>>();
    /**
     * Lock held while the queue is changed and while commandTimeStart is tested and set, so that
     * only one caller can claim the head.
     */
    protected Object listSync = new Object();

    protected Timer commandTimer = null;
    protected TimerTask commandTimerTask = null;
    /**
     * Zero means no command is running; otherwise it holds the millisecond time at which the head
     * was claimed, and toString() reports the elapsed time from it.
     */
    protected long commandTimeStart = 0;
    protected long commandTimeout = 0;

    protected Commands() {
    }

    public static Commands getInstance() {
        return instance;
    }

    /**
     * Asks every registered name for its status and skips null results; a handler registered under
     * two names is asked twice. If any handler throws, collection stops and the partly filled map
     * is still returned.
     */
    public HashMap<String, JSONObject> getCommandStatus() {
        HashMap<String, JSONObject> statuses = new HashMap<String, JSONObject>();

        try {
            for (String command : cmdHandlers.keySet()) {
                JSONObject status = cmdHandlers.get(command).getStatusDescription();
                if (status != null) {
                    statuses.put(command, status);
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "getCommandStatus EXCEPTION: " + ex);
        }

        return statuses;
    }

    /**
     * Only names that are both registered and have a non-null value in instructions are queued, in
     * the map's key order; unregistered names in the instructions are ignored.
     */
    public void add(HashMap<String, String> instructions) {
        int i, j;
        boolean changed = true;
        ArrayList<String> commandsToAdd = new ArrayList();

        for (String command : cmdHandlers.keySet()) {
            if (instructions.get(command) != null) {
                commandsToAdd.add(command);
            }
        }

        // sort by dependency
        while (changed) {
            changed = false;
            // Each pass looks for the first pair where the command at i lists the command at a
            // later j as a dependency, moves it to position i, and restarts the scan; the loop
            // ends after a pass with no move. Example: [A, B] with A depending on B becomes [B,
            // A], and the next pass changes nothing. A dependency that is not itself in
            // commandsToAdd is never added.
            for (i = 0; i < commandsToAdd.size(); i++) {
                // check that i doesn't depend upon anything after it
                for (j = i + 1; j < commandsToAdd.size(); j++) {
                    String[] dependencies = cmdHandlers.get(commandsToAdd.get(i)).getCommandDependencies();
                    if (dependencies != null) {
                        for (String dependency : dependencies) {
                            if (dependency.equals(commandsToAdd.get(j))) {
                                // it depends on it, so move dependency ahead of it
                                commandsToAdd.remove(j);
                                commandsToAdd.add(i, dependency);
                                changed = true;
                                break;
                            }
                        }
                    }
                    if (changed) break;
                }

                if (changed) break;
            }
        }

        // now add each command
        for (String command : commandsToAdd) {
            // Each queued entry gets its own copy so that setting PARAMETER_COMMAND for one
            // command does not overwrite it in the entries queued before it.
            HashMap<String, String> newInstructions = new HashMap<String, String>(instructions);
            newInstructions.put(PARAMETER_COMMAND, command);
            synchronized (listSync) {
                commandsToExecute.add(newInstructions);
            }
            Log.d(TAG, "addinf cmd " + command + " to stack, size now " + commandsToExecute.size());
        }

        // If a command is already running, commandTimeStart is nonzero and this call starts
        // nothing; the new entries wait behind it.
        startNextCommand();
    }

    // look through each command's parseIntent to see if is for them
    public void parseIntent(Intent intent) {
        // Every registered name's handler sees the intent, even after one reports completion, and
        // a handler registered under N names sees it N times. An exception from one handler is
        // logged and the loop goes on to the next name.
        try {
            Iterator it = cmdHandlers.keySet().iterator();
            while (it.hasNext()) {
                String runningCommand = null;
                try {
                    runningCommand = (String) it.next();
                    ICmdHandler command = cmdHandlers.get(runningCommand);
                    String completedCommand = command.parseIntent(intent);
                    // if one completed, we can run the next
                    if (completedCommand != null) {
                        Log.i(TAG, "parseIntent command completed: " + completedCommand);
                        // Ends the command only if the returned name matches the queue head; any
                        // other name is just logged by endCommand().
                        endCommand(completedCommand);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "parseIntent with cmmand " + runningCommand + " EXCEPTION: ", ex);
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "parseIntent EXCEPTION: ", error);
        }

        // Runs whether or not anything completed, so a freed head slot is filled right away.
        startNextCommand();
    }

    /**
     * Builds a JSON result holding request, date, result, an optional error, the payload keyed by
     * statusMessage, and extra key/value pairs from otherParm. It wraps that in an envelope with
     * device ids and the command name. The same JSON is then offered to a local activity and
     * POSTed to responseUrl through KnoxApp.
     */
    public void postResponse(String responseUrl, String cmd, String request, String status, String errorMessage,
                             String statusMessage, JSONObject payload, String... otherParm) {
        boolean doPost = true;

        HashMap<String, String> headers = null;
        try {
            // getFirst() throws when the queue is empty, and that exception is the signal that no
            // command is waiting for a reply.
            headers = commandsToExecute.getFirst();
        } catch (Exception ex) {
            doPost = false; // there wasn't a response waiting to be posted
            Log.d(TAG, "postResponse response has already been posted");
        }
        // if no command is waiting, a response was already sent, so don't send more
        if (doPost) {
            JSONObject payloadOut = new JSONObject();
            try {
                if (request != null) {
                    payloadOut.put("request", request);
                } else {
                    payloadOut.put("request", "<unknown>");
                }

                payloadOut.put("date", Manager.getDate(System.currentTimeMillis()));

                if (status != null) {
                    payloadOut.put("result", status);
                } else {
                    payloadOut.put("result", "<unknown>");
                }

                if (errorMessage != null) {
                    payloadOut.put("error", errorMessage);
                }

                // The payload is added only when both it and its key, statusMessage, are given.
                if (payload != null && statusMessage != null) {
                    payloadOut.put(statusMessage, payload);
                }

                if (otherParm != null) {
                    int i;
                    // Pairs are read as key then value, so the loop advances i twice per round.
                    // Example: ("RegistrationId", id, "PackageName", pkg) yields two entries,
                    // RegistrationId and PackageName.
                    for (i = 0; i < otherParm.length; i++) {
                        payloadOut.put(otherParm[i], otherParm[i + 1]);
                        i++;
                    }

                }

            } catch (Exception ex) {
                // On failure payloadOut keeps whatever fields were already added and is still
                // posted below.
                Log.w(TAG, "postResponse unable to build results for " + cmd + " EXCEPTION: " + ex);
            }

            try {
                JSONObject postEnvelope = new JSONObject();
                postEnvelope.put("msso-deviceid", Manager.getInstance().getMssoDeviceId(false));
                postEnvelope.put("msso-smc-deviceid", DeviceManager.getInstance().getSmcDeviceId(false));
                if (Manager.getInstance().isInKnoxContainer()) {
                    postEnvelope.put("isInKnox", "true");
                } else {
                    postEnvelope.put("isInKnox", "false");
                }

                if (cmd == null) {
                    cmd = "unknown";
                }
                postEnvelope.put("msso-smc-cmd", cmd);
                // The result object is stored under the command name itself, next to
                // "msso-smc-cmd" naming that key.
                postEnvelope.put(cmd, payloadOut);

                // Taken from the current queue head, so a handler must post its response before
                // its command is ended by setComplete() or endCommand().
                String commandCreated = headers.get("msso-smc-cmd-created");
                if (commandCreated != null) {
                    postEnvelope.put("msso-smc-cmd-created", commandCreated);
                }

                String postValue = postEnvelope.toString();

                Log.i(TAG, "postResponse " + Manager.getDate(System.currentTimeMillis()) + " sending to " + responseUrl + " value " + postValue);

                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                // processKnoxApp() takes the body as a ByteArrayOutputStream, so the JSON is
                // written into one as UTF-8 bytes.
                bOut.write(postValue.getBytes("UTF-8"));

                HashMap<String, String> inputHeaders = new HashMap<String, String>();
                inputHeaders.put("Content-Type", "application/json");
                inputHeaders.put("msso-smc-cmd", cmd);
                if (commandCreated != null) {
                    inputHeaders.put("msso-smc-cmd-created", commandCreated);
                }

                try {
                    // Any activity handling action "msso-smc-ssg-resp" receives the same JSON;
                    // with no such activity the exception is logged and the POST below still goes
                    // out.
                    Intent smcResp = new Intent("msso-smc-ssg-resp");
                    smcResp.putExtra("msso-smc-cmd", cmd);
                    smcResp.putExtra("msso-smc-ssg-resp", postValue);
                    Manager.getInstance().getMainActivity().startActivityForResult(smcResp, 0);
                } catch (ActivityNotFoundException ex) {
                    Log.i(TAG, "Not posting command response, no listener for msso-smc-ssg-resp intent");
                }

                KnoxApp.getInstance().processKnoxApp(responseUrl, bOut, inputHeaders);
            } catch (Exception ex) {
                Log.w(TAG, "postResponse ERROR: " + ex);
            }
        } else {
            Log.i(TAG, "Not sending command response, not currently executing");
        }
    }

    /**
     * Each name returned by getCommands() maps to this handler; a null array registers nothing.
     */
    public void register(ICmdHandler handler) {
        if (handler.getCommands() != null) {
            for (String command : handler.getCommands()) {
                Log.d(TAG, "registering handler for " + command + ".");
                cmdHandlers.put(command, handler);
            }
        }
    }

    /**
     * Pops the named command only if it is the head, then starts whatever is queued next.
     */
    public void setComplete(String command) {
        endCommand(command);
        startNextCommand();
    }

    /**
     * Loops while nothing is running and the queue is not empty. A handler whose start() returns
     * false or throws is ended at once and the loop moves to the next entry. A handler whose
     * start() returns true keeps the head claimed until completion or timeout.
     */
    protected void startNextCommand() {
        Log.i(TAG, "startNextCommand start, " + toString());

        // DEBUG
        PkgIntegrityCmdHandler.getInstance();
        Log.i(TAG, "PKGS JSON for chrome is " + PkgIntegrityCmdHandler.getPackageJson("com.android.chrome", null, null, "SHA-1", new byte[6]).toString());

        while (commandTimeStart == 0 && commandsToExecute.size() > 0) {
            boolean runCommand = false;
            synchronized (listSync) {
                // make sure still have something to run
                if (commandTimeStart == 0 && commandsToExecute.size() > 0) {
                    commandTimeStart = System.currentTimeMillis();
                    runCommand = true;
                }
            }

            if (runCommand) {
                HashMap<String, String> instructions = commandsToExecute.get(0);
                String command = instructions.get(PARAMETER_COMMAND);

                ICmdHandler handler = cmdHandlers.get(command);
                if (handler != null) {
                    // run it!
                    boolean started = false;
                    try {
                        started = handler.start(command, instructions);
                    } catch (Exception ex) {
                        Log.w(TAG, "startNextCommand Exception running command " + command + ": ", ex);
                    }

                    if (started) {
                        // started but didn't end immediately, start timer
                        long timeout = pickTimeout(handler.getDefaulTimeout(), instructions.get("msso-smc-timeout"));
                        commandTimer = new Timer();
                        commandTimerTask = new CommandTimeout(command);
                        commandTimer.schedule(commandTimerTask, timeout);
                        Log.i(TAG, "startNextCommand     command " + command + " and timer started at " + Manager.getDate(System.currentTimeMillis()));
                    } else {
                        // already done (or failed to start), go to next command
                        endCommand(command);
                        // Reset here as well as in endCommand() so that the while condition is
                        // re-evaluated with the claim released.
                        commandTimeStart = 0;
                        Log.i(TAG, "startNextCommand started and completed command " + command + ", removed from list");
                    }
                } else {
                    // remove from command list
                    endCommand(command);
                    commandTimeStart = 0;
                    Log.i(TAG, "startNextCommand ignoring command " + command + ", NO HANDLER!");
                }
            }
        }

        Log.i(TAG, "startNextCommand done, " + toString());

    }

    /**
     * Pops only when the named command is the head, then cancels and drops the timer and its task.
     * A timeout firing for a command that is no longer the head therefore leaves a different head
     * command alone unless the names are equal.
     */
    protected void endCommand(String command) {
        try {
            boolean removed = false;
            synchronized (listSync) {
                if (commandsToExecute.size() > 0 && command.equals(commandsToExecute.getFirst().get(PARAMETER_COMMAND))) {
                    removed = true;
                    commandsToExecute.pop();
                    commandTimeStart = 0;
                    if (commandTimerTask != null) {
                        commandTimerTask.cancel();
                    }
                    if (commandTimer != null) {
                        commandTimer.cancel();
                        commandTimer.purge();
                    }
                    commandTimer = null;
                    commandTimerTask = null;
                }
            }

            if (removed) {
                Log.d(TAG, "endCommand ended " + command);
            } else {
                Log.d(TAG, "endCommand attempt to end " + command + " but not running!");
            }
        } catch (Exception ex) {
            Log.i(TAG, "endCommand ERROR: ", ex);
        }
    }

    /**
     * A positive parsed value overrides the handler's default; null, zero, negative or unparsable
     * values keep the default.
     */
    protected long pickTimeout(long commandDefaultTimeout, String incomingTimeout) {
        long selectedTimeout = commandDefaultTimeout;

        try {
            if (incomingTimeout != null) {
                long newTimeout = Long.parseLong(incomingTimeout);
                if (newTimeout > 0) {
                    // use this timeout
                    selectedTimeout = newTimeout;
                } else {
                    Log.i(TAG, "pickTimeout not setting incoming timeout to " + incomingTimeout);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "pickTimeout unable to parse incoming timeout of " + incomingTimeout);
        }

        return selectedTimeout;
    }

    /**
     * Produces, for example, "Commands, no command executing; 0 cmdA;1 cmdB;" listing the queue
     * from head to tail.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        try {
            result.append("Commands, ");
            if (commandTimeStart > 0) {
                result.append("first command has been running for " + (System.currentTimeMillis() - commandTimeStart) + " msec; ");
            } else {
                result.append("no command executing; ");
            }
            for (int i = 0; i < commandsToExecute.size(); i++) {
                result.append(i + " " + commandsToExecute.get(i).get(PARAMETER_COMMAND) + ";");
            }

        } catch (Exception ex) {
            Log.w(TAG, "toString unable to get status: " + ex);
        }
        return result.toString();
    }

    // timertask that runs when command takes too long to end
    public class CommandTimeout extends TimerTask {
        String command = null;

        public CommandTimeout(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            Log.i(TAG, "Command timeout for " + command + ", ending it at " + Manager.getDate(System.currentTimeMillis()));
            ICmdHandler handler = cmdHandlers.get(command);
            if (handler != null) {
                Log.i(TAG, "CommandTimeout sending endTimeout for " + command);
                // Called before setComplete() so the handler can still post a response while its
                // command is the head.
                handler.endTimeout();  // call the command with the timeout message
            } else {
                Log.w(TAG, "CommandTimeout no handler for " + command);
            }

            // pop that command off the list and start the next one
            Commands.getInstance().setComplete(command);
        }
    }
}
