/*
 * Captures a finished SSH session's exit status, exit signal, stdout and stderr in its
 * constructor, reading each stream fully line by line. Nonempty stderr makes construction throw,
 * so callers only get a result when nothing was written there.
 */
package aws.deploy

import ch.ethz.ssh2.ChannelCondition
import ch.ethz.ssh2.Session
import ch.ethz.ssh2.StreamGobbler

class ServerCommandResult {

    final Session session

    final Integer exitStatus
    final String exitSignal

    final String result
    final String error

    ServerCommandResult(Session session) {
        this.session = session
        result = getOutput(getStdReader())
        error = getOutput(getErrReader())
        session.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL | ChannelCondition.CLOSED, 0)
        exitStatus = session.exitStatus
        exitSignal = session.exitSignal
        // any output on stderr counts as a failed command
        if (error.size() > 0) {
            throw new RuntimeException(error)
        }
    }

    private String getOutput(BufferedReader bufferedReader) {
        StringBuilder response = new StringBuilder()
        String line = null
        while ((line = bufferedReader.readLine()) != null) {
            // Every line, including the last, ends with a newline, so empty output yields an empty
            // string.
            response.append(line).append("\n")
        }
        return response.toString()
    }

    private BufferedReader getStdReader() {
        return new BufferedReader(new InputStreamReader(new StreamGobbler(session.getStdout() )))
    }

    private BufferedReader getErrReader() {
        return new BufferedReader(new InputStreamReader(new StreamGobbler(session.getStderr() )))
    }
}
