package ixlavik.storage

/**
 * One entry in the fit repository, holding either a stored fit or a stored skill set.
 */
private sealed interface FitRepoItem {
    public data class Fit(val storedFit: StoredFit) : FitRepoItem
    public data class SkillSet(val storedSkillSet: StoredSkillSet) : FitRepoItem
}
