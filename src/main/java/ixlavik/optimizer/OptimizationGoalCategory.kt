/*
 * Groups optimization goals under a name, which toString returns for display.
 */
package ixlavik.optimizer

internal class OptimizationGoalCategory(val name: String, val goals: List<OptimizationGoal>) {

    constructor(name: String, vararg goals: OptimizationGoal) : this(name, goals.toList())

    override fun toString() = name
}
