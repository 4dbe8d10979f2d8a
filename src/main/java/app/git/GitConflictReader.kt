package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.io.IOException

class GitConflictReader(
    private val repoDir: File,
    private val primaryRunner: (File, List<String>) -> ProcessOutput,
    private val showRunner: (File, List<String>) -> ProcessOutput,
) {
    /**
     * Reads the conflict stages of one path. Sides stay null for a stage the index doesn't have;
     * `null` means there is no conflict to read. A failed git call comes back as a failed Result.
     */
    fun readConflicts(path: String): Result<GitProject.ConflictSides?> =
        runCatching {
        // Each -z record is "mode sha stage\tpath", so the third space-separated field is the
        // stage number.
        val output = checkSuccess(primaryRunner(repoDir, listOf("ls-files", "-u", "-z", "--", path)))
        val stages = GitOutputParser.splitNul(output.stdout)
            .mapNotNull { it.substringBefore('\t').split(' ').getOrNull(2)?.toIntOrNull() }
            .toSet()
        // No unmerged entries means the path has no conflict.
        if (stages.isEmpty()) return@runCatching null
        GitProject.ConflictSides(
            base = readStage(stages, path, 1),
            ours = readStage(stages, path, 2),
            theirs = readStage(stages, path, 3),
            working = File(repoDir, path).takeIf(File::isFile)?.readText().orEmpty(),
        )
    }

    private fun readStage(stages: Set<Int>, path: String, stage: Int): String? =
        if (stage in stages) checkSuccess(showRunner(repoDir, listOf("show", ":$stage:$path"))).stdout else null

    /**
     * The IOException is caught by runCatching in readConflicts and becomes a failed Result.
     */
    private fun checkSuccess(output: ProcessOutput): ProcessOutput {
        if (!output.isSuccess) {
            throw IOException(
                "Couldn't read the conflict: ".plus(
                    GitProject.summarize(output).ifBlank { "git exited with ${output.exitCode}" },
                )
            )
        }
        return output
    }
}
