package app.git

import ge.devtool.app.git.GitTrust
import ge.devtool.app.storage.ConfigStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * [GitTrust] backed by a ConfigStore of trusted-repo entries.
 */
class GitTrustStore(file: java.io.File) : GitTrust {
  // Entries are "<canonical path>\t<trust id>", so a known id found at another
  // path is not trusted. Entries without a valid id are dropped on load.
  private val trustedRepos = ConfigStore(
    "git-trusted-repos.json",
    ListSerializer(String.serializer()),
    emptyList<String>(),
    file,
  )
  /**
   * Loaded once. Every later change is made in this set and written back.
   */
  private val trustedKeys: MutableSet<String> =
    trustedRepos.load().filterTo(HashSet()) { GitTrustMarker.isValidUuid(it.substringAfterLast('\t', "")) }
  private fun trustKey(file: java.io.File, id: String?): String? =
    id?.let { "${file.canonicalPath}\t$it" }

  @Synchronized
  override fun isTrustedRepo(file: java.io.File): Boolean =
    trustKey(file, GitTrustMarker.readTrustId(file))?.let { it in trustedKeys } == true

  @Synchronized
  override fun markTrusted(file: java.io.File): Boolean {
    // A path with an unsafe segment is refused before any id is read or created.
    if (GitTrust.unsafeChainSegment(file) != null) return false
    // The marker is told whether an id is already stored for this path.
    val id = GitTrustMarker.getOrCreateTrustId(file) { trustKey(file, it) in trustedKeys } ?: return false
    // Saves only when the key is new. Sorting keeps the stored list in a stable order.
    if (trustedKeys.add(trustKey(file, id)!!)) trustedRepos.save(trustedKeys.sorted())
    return true
  }

  @Synchronized
  override fun trustRepo(file: java.io.File) {
    // Stores an entry for this path, minting its trust id as markTrusted does.
    markTrusted(file)
  }
}
