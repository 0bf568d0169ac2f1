// Stand-in for the game's web API (a server, not rebuilt here): the game data its answers are
// drawn from, the bundled data set, read once on first use.
package eve.esi.apis

import eve.data.EveData

internal val standInEveData: EveData by lazy { EveData.loadBundled() }
