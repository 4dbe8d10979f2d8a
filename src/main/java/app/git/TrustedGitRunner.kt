package app.git

import ge.devtool.app.git.GitTrust
import ge.devtool.app.util.ProcessOutput

/**
 * Runs git only inside repos whose Git settings are trusted, and runs nothing
 * otherwise.
 */
class TrustedGitRunner(
  private val gitTrust: GitTrust,
  private val gitRunner: (java.io.File, List<String>) -> ProcessOutput,
) : (java.io.File, List<String>) -> ProcessOutput {

  override fun invoke(dir: java.io.File, args: List<String>): ProcessOutput {
    // An untrusted directory gets exit code 125 and this message, and gitRunner is never called.
    if (!gitTrust.isTrustedPath(dir)) return ProcessOutput(
      125, "",
      "This repository's Git settings aren't trusted yet, so Dev Scenario runs no Git in it.",
    )
    return gitRunner(dir, args)
  }
}
