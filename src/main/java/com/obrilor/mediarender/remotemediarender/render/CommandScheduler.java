/*
 * Queues playback commands for a MediaRenderService and hands them over one at a time once the
 * service reports ready. Callers use postAddCommand, which sends an AddCommand message to the
 * MessageThread. The queue is then changed only through handleMessage paths. Each add posts a
 * ScheduleCommand. Each scheduling round either runs the head command and reposts while more
 * remain, or retries after 500 ms while the service is busy. Before a SETURL runs, a STOP or RESET
 * may be pushed ahead of it, depending on the service state.
 */
package com.obrilor.mediarender.remotemediarender.render;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.utils.MessageThread;

import java.util.ArrayList;
import java.util.List;

public class CommandScheduler implements MessageThread.MessageHandler {
    private MediaRenderService service = null;
    private MessageThread thread = null;
    private List<Command> commands = null;
    /**
     * Name of the last command handed to the service, used only in the busy-state log message.
     */
    private String currentCommand = null;

    CommandScheduler(MediaRenderService service) {
        this.service = service;
        this.thread = new MessageThread("CommandSchedulerThread");
        this.commands = new ArrayList<Command>();
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what is the TaskId ordinal set by the posting methods, and an arg1 of 1 marks a
        // front insertion, as encoded in postAddCommand.
        TaskId taskid = TaskId.values()[msg.what];
        switch (taskid) {
            case Release:
                releaseThread();
                break;
            case AddCommand:
                this.addCommand((Command) msg.obj, (msg.arg1 == 1) ? true : false);
                break;
            case ScheduleCommand:
                this.processNextCommand();
                break;
        }
    }

    enum CommandType {PLAY, STOP, PAUSE, SEEKTO, SETURL, PREPARE, RESET}

    /**
     * position is read only for SEEKTO; for SETURL, url must be a String and extras a Bundle,
     * because executeCommand casts them.
     */
    class Command {
        CommandType type = null;
        int position = -1;
        int extra = -1;
        Object url = null;
        Object extras = null;

        Command(CommandType type) {
            this.type = type;
        }

        Command(CommandType type, int position) {
            this.type = type;
            this.position = position;
        }

        Command(CommandType type, Object url, Object extras) {
            this.type = type;
            this.url = url;
            this.extras = extras;
        }
    }

    private void postScheduleCommand() {
        Message msg = Message.obtain();
        msg.what = TaskId.ScheduleCommand.ordinal();

        this.thread.sendMessage(msg, this);
    }

    private void postScheduleCommandDelayed(int delay) {
        Message msg = Message.obtain();
        msg.what = TaskId.ScheduleCommand.ordinal();

        this.thread.sendMessageDelayed(msg, this, delay);
    }

    private void insertCommand(CommandType cmdtype) {
        Command cmd = new Command(cmdtype);
        this.commands.add(0, cmd);
        Log.i("CommandScheduler", "insert command " + cmdtype.toString());
    }

    private void executeCommand(Command cmd) {
        switch (cmd.type) {
            case PLAY:
                this.service.postPlay();
                break;
            case STOP:
                this.service.postStop();
                break;
            case PAUSE:
                this.service.postPause();
                break;
            case SEEKTO:
                this.service.postSeekTo(cmd.position);
                break;
            case SETURL:
                this.service.postSetUri((String) cmd.url, (Bundle) (cmd.extras));
                break;
            case PREPARE:
                this.service.postPrepare();
                break;
            case RESET:
                this.service.postReset();
                break;
        }
    }

    /**
     * Because every add posts its own ScheduleCommand, several rounds may be pending at once; the
     * empty check turns the surplus ones into no-ops.
     */
    private void processNextCommand() {
        if (commands.size() <= 0) {
            return;
        }

        if (this.service.isReady()) {
            if (this.resolveStateConflict()) {
                return;
            }
            currentCommand = this.commands.get(0).type.toString();
            Log.i("CommandScheduler", "Handle command " + currentCommand);
            Command cmd = commands.remove(0);
            // The command leaves the queue before it is issued; the next round is posted
            // immediately and relies on the isReady check to wait for the service.
            executeCommand(cmd);

            if (commands.size() > 0)
                this.postScheduleCommand();
        } else {
            // Service busy: retry later
            Log.w("CommandScheduler", "Media Render Service is busy at state " + this.service.getState().toString()
                    + ((this.currentCommand == null) ? "" : (" with processing " + this.currentCommand))
                    + ". pending process command " + this.commands.get(0).type.toString());
            this.postScheduleCommandDelayed(500);
        }
    }

    /**
     * Once this runs, thread is null, so postAddCommand and the post helpers must not be called
     * after Release has been handled.
     */
    private void releaseThread() {
        this.thread.quit();
        this.thread = null;
    }

    private void addCommand(Command cmd, boolean insertFront) {
        if (!insertFront) {
            this.commands.add(cmd);
            Log.i("CommandScheduler", "add command:" + cmd.type.toString());
        } else {
            this.commands.add(0, cmd);
            Log.i("CommandScheduler", "insert command at front:" + cmd.type.toString());
        }

        this.postScheduleCommand();
    }

    void postAddCommand(Command cmd, boolean insertFront) {
        Message msg = Message.obtain();
        msg.what = TaskId.AddCommand.ordinal();
        msg.obj = cmd;
        msg.arg1 = (insertFront) ? 1 : 0;

        this.thread.sendMessage(msg, this);
    }

    // Inserts a STOP or RESET ahead of a SETURL when the service is not in a state to accept it
    private boolean resolveStateConflict() {
        if (this.commands.size() <= 0) {
            return false;
        }

        Command cmd = this.commands.get(0);
        // Example: queue [SETURL] while Playing becomes [STOP, SETURL], and a new round runs STOP
        // first; the SETURL is then checked again against the resulting state. Prepared or
        // Preparing inserts RESET instead, while Created only logs and lets the command through.
        if (cmd.type == CommandType.SETURL) {
            if ((this.service.getState() == MediaRenderServiceInterface.State.Playing)
                    || (this.service.getState() == MediaRenderServiceInterface.State.Paused)) {
                insertCommand(CommandType.STOP);
                this.postScheduleCommand();
                return true;
            } else if ((this.service.getState() == MediaRenderServiceInterface.State.Prepared)
                    || (this.service.getState() == MediaRenderServiceInterface.State.Preparing)) {
                insertCommand(CommandType.RESET);
                this.postScheduleCommand();
                return true;
            } else if (this.service.getState() == MediaRenderServiceInterface.State.Created) {
                Log.w("CommandScheduler", "incoming set url command while MediaRenderService is in Created state.");
            }
        } else if (cmd.type == CommandType.STOP) {
            if (this.service.getState() == MediaRenderServiceInterface.State.Created) {
                Log.w("CommandScheduler", "incoming stop command while MediaRenderService is in Created state.");
            }
        }
        return false;
    }

    /**
     * Ordinals of these constants travel in Message.what, so handleMessage depends on the sender
     * and receiver using this same enum.
     */
    private enum TaskId {AddCommand, ScheduleCommand, Release}
}
