/*
 * Connects over SSH using the host, port, user and password system properties, runs two commands
 * through ServerCommandBuilder, and prints each trimmed output with its exit status.
 */
import aws.deploy.ServerCommandBuilder
import ch.ethz.ssh2.Connection

def connection = new Connection(System.getProperty('host'), System.getProperty('port') as int)
connection.connect()
assert connection.authenticateWithPassword(System.getProperty('user'), System.getProperty('password'))
def builder = new ServerCommandBuilder(connection)
[builder.create('uname -n').withMessage('Checking the server'),
 builder.create('whoami').asSuper(true)].each {
    def result = it.exec()
    println "${result.result.trim()} (exit status ${result.exitStatus})"
}
connection.close()
