/*
 * Tests ServerCommandBuilder against an in-process Apache SSHD server that runs each command as a
 * local shell process. The server and one authenticated client connection are built once before
 * all tests and closed afterwards. Every test therefore shares the same connection and builder.
 * The tests check output, elevated runs, printed messages, exit status and stderr handling.
 */
package aws.deploy

import ch.ethz.ssh2.Connection
import org.apache.sshd.common.NamedFactory
import org.apache.sshd.common.kex.BuiltinDHFactories
import org.apache.sshd.server.ServerBuilder
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertThrows

class ServerCommandTest {

    static SshServer sshd
    static Connection connection
    static ServerCommandBuilder builder

    @BeforeClass
    static void start() {
        sshd = SshServer.setUpDefaultServer()
        sshd.host = 'localhost'
        sshd.port = 0
        // This is the only key exchange the server offers, so the client's connect() succeeds only
        // if it supports it too.
        sshd.keyExchangeFactories = NamedFactory.setUpTransformedFactories(true, [BuiltinDHFactories.dhg14], ServerBuilder.DH2KEX)
        sshd.keyPairProvider = new SimpleGeneratorHostKeyProvider(algorithm: 'RSA')
        // Any user name is accepted if the password is 'secret'.
        sshd.passwordAuthenticator = { user, password, session -> password == 'secret' }
        sshd.commandFactory = ProcessShellCommandFactory.INSTANCE
        sshd.start()
        connection = new Connection('localhost', sshd.port)
        connection.connect()
        assert connection.authenticateWithPassword('deploy', 'secret')
        builder = new ServerCommandBuilder(connection)
    }

    @AfterClass
    static void stop() {
        connection.close()
        sshd.stop()
    }

    @Test
    void eachCommandGetsItsOwnSessionAndOutput() {
        assert builder.create('echo one; echo two').exec().result == 'one\ntwo\n'
        assert builder.create('echo three').exec().result == 'three\n'
    }

    @Test
    void runsThroughSudo() {
        assert builder.create('printenv SUDO_USER').asSuper(true).exec().result == 'root\n'
    }

    @Test(timeout = 10000L)
    void printsMessageBeforeCommandAndNullCommandOnlyPrints() {
        // The message is printed to System.out, so stdout is swapped for an autoflushing buffer
        // and restored in finally.
        def out = System.out
        def captured = new ByteArrayOutputStream()
        System.out = new PrintStream(captured, true)
        try {
            assert builder.create('echo ran').withMessage('Deploying').exec().result == 'ran\n'
            // A null command yields a null result, yet its message still prints, giving two
            // captured lines.
            assert builder.create(null).withMessage('Deploying').exec() == null
        } finally {
            System.out = out
        }
        assert captured.toString().readLines() == ['Deploying', 'Deploying']
    }

    @Test
    void capturesExitStatusEveryTime() {
        // Repeating ten times checks that the exit status is right on every run, not just the
        // first.
        10.times {
            assert builder.create('exit 3').exec().exitStatus == 3
            assert builder.create('true').exec().exitStatus == 0
        }
    }

    @Test
    void stderrOutputThrows() {
        // Output on stderr makes exec() throw, and the message carries that output.
        def e = assertThrows(RuntimeException) { builder.create('ls /no-such-dir').exec() }
        assert e.message.contains('/no-such-dir')
    }
}
