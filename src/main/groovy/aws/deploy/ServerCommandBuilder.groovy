package aws.deploy

import ch.ethz.ssh2.Connection

class ServerCommandBuilder {

  final Connection connection

  ServerCommandBuilder(Connection connection) {
    this.connection = connection
  }

  /**
   * Each call opens a new SSH session on the shared connection, which must already be
   * authenticated.
   */
  ServerCommand create(String command) {
    new ServerCommand(connection.openSession(), command)
  }
}
