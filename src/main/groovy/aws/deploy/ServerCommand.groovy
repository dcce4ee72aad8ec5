/*
 * Runs one command on an SSH session, optionally sudo-prefixed and announced by a printed message
 * set through chained setters, then captures its result and closes the session.
 */
package aws.deploy

import ch.ethz.ssh2.Session

class ServerCommand {

    final Session session
    final String command
    String message = null
    boolean sudo = false

    ServerCommand(Session session, String command) {
        this.session = session
        this.command = command
    }

    ServerCommand asSuper(boolean sudo) {
        this.sudo = sudo
        return this
    }

    ServerCommand withMessage(String message) {
        this.message = message
        return this
    }

    ServerCommandResult exec() {
        if (message) {
            println(message)
        }
        def result = null
        try {
            if (command != null) {
                session.execCommand("${ sudo ? "sudo ": ""}"+command)
                // Built before close, since its constructor reads the open session's output.
                result = new ServerCommandResult(session)
            }
        } finally {
            session.close()
        }
        return result
    }
}
