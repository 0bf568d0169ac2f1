/*
 * Turns each CumulativeEffectComputation emitted by a flow into one callback call, paired with the
 * graphFit and target fixed at construction.
 */
package ixlavik.ui.graphs

import kotlinx.coroutines.flow.FlowCollector

internal class ComputationScopeCollector<T>(
    private val onComputationScopeChanged : (GraphFit, T, CumulativeEffectComputation) -> Unit,
    private val graphFit: GraphFit,
    private val target: T
) : FlowCollector<CumulativeEffectComputation> {
    override suspend fun emit(value: CumulativeEffectComputation) {
        onComputationScopeChanged(graphFit, target, value)
    }

}
