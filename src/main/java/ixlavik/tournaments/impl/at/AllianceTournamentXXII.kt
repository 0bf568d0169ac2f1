/*
 * Describes Alliance Tournament XXII as a TournamentDescriptor, holds the tournament's composition
 * cost for each ship type name, and supplies a factory that builds the tournament's rules. The
 * descriptor does not hold rules itself; it keeps a function reference, so rules are created only
 * when some caller invokes rulesFactory with an EveData. The short name joins "AT" and "XXII" with
 * a narrow no-break space (U+202F), so the two parts stay together on one line. The cost map is
 * internal and keyed by exact, case-sensitive type names, so "Stabber Fleet Issue" and "Stabber"
 * are separate entries (16 and 9). A name that is absent gets null from the map's get; it does not
 * get zero.
 */
package ixlavik.tournaments.impl.at

import eve.data.EveData
import ixlavik.sharedapp.generated.resources.Res
import ixlavik.sharedapp.generated.resources.atxxii
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules

/**
 * Registers the tournament under the id "atxxii"; the icon resource carries the same name, and
 * rulesFactory is a reference to the rules factory at the bottom of this file.
 */
val allianceTournamentXXII = TournamentDescriptor(
    id = "atxxii",
    name = "Alliance Tournament XXII",
    shortName = "AT\u202fXXII",
    icon = Res.drawable.atxxii,
    rulesFactory = ::allianceTournamentXXIIRules
)

/** AT XXII composition costs by ship type name. */
internal val AtXXIIShipCostByName: Map<String, Int> = mapOf(
    // Cost 1.
    "Impairor" to 1, "Ibis" to 1, "Velator" to 1, "Reaper" to 1,
    // Cost 4 (Punisher 5).
    "Executioner" to 4, "Tormentor" to 4, "Punisher" to 5, "Magnate" to 4, "Condor" to 4, "Kestrel" to 4,
    "Merlin" to 4, "Heron" to 4, "Atron" to 4, "Tristan" to 4, "Incursus" to 4, "Imicus" to 4,
    "Slasher" to 4, "Breacher" to 4, "Rifter" to 4, "Probe" to 4,
    // Cost 3.
    "Inquisitor" to 3, "Bantam" to 3, "Navitas" to 3, "Burst" to 3,
    // Cost 8.
    "Crucifier" to 8,
    // Cost 7.
    "Griffin" to 7, "Maulus" to 7,
    // Cost 6.
    "Vigil" to 6,
    // Cost 5.
    "Imperial Navy Slicer" to 5, "Crucifier Navy Issue" to 5,
    // Cost 6.
    "Caldari Navy Hookbill" to 6, "Griffin Navy Issue" to 6, "Federation Navy Comet" to 6,
    "Maulus Navy Issue" to 6, "Republic Fleet Firetail" to 6, "Vigil Fleet Issue" to 6,
    // Cost 9.
    "Vengeance" to 9, "Retribution" to 9, "Hawk" to 9, "Harpy" to 9, "Ishkur" to 9, "Enyo" to 9,
    "Wolf" to 9, "Jaguar" to 9,
    // Cost 4.
    "Anathema" to 4, "Buzzard" to 4, "Helios" to 4, "Cheetah" to 4,
    // Cost 7.
    "Purifier" to 7, "Manticore" to 7, "Nemesis" to 7, "Hound" to 7,
    // Cost 11.
    "Sentinel" to 11,
    // Cost 9.
    "Kitsune" to 9,
    // Cost 12.
    "Keres" to 12,
    // Cost 11.
    "Hyena" to 11,
    // Cost 6.
    "Crusader" to 6, "Malediction" to 6, "Crow" to 6, "Raptor" to 6, "Taranis" to 6, "Ares" to 6, "Claw" to 6, "Stiletto" to 6,
    // Cost 10.
    "Deacon" to 10, "Kirin" to 10, "Thalia" to 10, "Scalpel" to 10,
    // Cost 5.
    "Coercer" to 5, "Dragoon" to 5, "Cormorant" to 5, "Corax" to 5, "Catalyst" to 5, "Algos" to 5,
    "Thrasher" to 5, "Talwar" to 5,
    // Cost 12.
    "Pontifex" to 12, "Stork" to 12, "Magus" to 12, "Bifrost" to 12,
    // Cost 9.
    "Heretic" to 9, "Flycatcher" to 9, "Eris" to 9, "Sabre" to 9,
    // Cost 10.
    "Confessor" to 10, "Jackdaw" to 10, "Hecate" to 10, "Svipul" to 10,
    // Cost 12.
    "Arbitrator" to 12,
    // Cost 13.
    "Blackbird" to 13, "Celestis" to 13,
    // Cost 10.
    "Bellicose" to 10,
    // Cost 19.
    "Augoror" to 19, "Osprey" to 19,
    "Exequror" to 19, "Scythe" to 19,
    // Cost 10.
    "Maller" to 10,
    // Cost 9.
    "Omen" to 9, "Moa" to 9,
    // Cost 8.
    "Caracal" to 8,
    // Cost 9.
    "Vexor" to 9, "Thorax" to 9,
    // Cost 9.
    "Stabber" to 9,
    // Cost 9.
    "Rupture" to 9,
    // Cost 15 and 16.
    "Augoror Navy Issue" to 15,
    "Omen Navy Issue" to 15, "Caracal Navy Issue" to 16, "Osprey Navy Issue" to 16,
    "Exequror Navy Issue" to 16, "Vexor Navy Issue" to 16,
    "Scythe Fleet Issue" to 16, "Stabber Fleet Issue" to 16,
    // Cost 21.
    "Zealot" to 21,
    // Cost 22.
    "Sacrilege" to 22,
    // Cost 16.
    "Eagle" to 16,
    // Cost 21.
    "Cerberus" to 21, "Ishtar" to 21, "Deimos" to 21,
    // Cost 23.
    "Vagabond" to 23,
    // Cost 21.
    "Muninn" to 21,
    // Cost 24.
    "Devoter" to 24, "Onyx" to 24, "Phobos" to 24, "Broadsword" to 24,
    // Cost 32.
    "Guardian" to 32, "Basilisk" to 32,
    // Cost 32.
    "Oneiros" to 32,
    // Cost 32.
    "Scimitar" to 32,
    // Cost 28.
    "Curse" to 28,
    "Pilgrim" to 25, "Falcon" to 27, "Rook" to 27,
    "Arazu" to 27, "Lachesis" to 27, "Huginn" to 25, "Rapier" to 25,
    "Legion" to 30, "Tengu" to 30, "Proteus" to 30, "Loki" to 30,
    // Cost 20.
    "Oracle" to 20, "Naga" to 20, "Talos" to 20,
    // Cost 21.
    "Tornado" to 21,
    // Cost 26.
    "Prophecy" to 26, "Harbinger" to 26, "Drake" to 26, "Ferox" to 26,
    "Brutix" to 26, "Myrmidon" to 26, "Hurricane" to 26, "Cyclone" to 26,
    "Harbinger Navy Issue" to 28,
    "Drake Navy Issue" to 30,
    "Brutix Navy Issue" to 29,
    "Hurricane Fleet Issue" to 29,
    // Cost 33.
    "Damnation" to 33, "Absolution" to 33, "Vulture" to 33, "Nighthawk" to 33,
    "Astarte" to 33, "Eos" to 33, "Claymore" to 33, "Sleipnir" to 33,
    "Abaddon" to 40, "Apocalypse" to 40, "Armageddon" to 40, "Scorpion" to 40,
    "Raven" to 38, "Rokh" to 38, "Hyperion" to 40, "Megathron" to 39,
    "Dominix" to 40, "Tempest" to 40, "Typhoon" to 40,
    "Maelstrom" to 37, "Praxis" to 38,
    "Apocalypse Navy Issue" to 43, "Armageddon Navy Issue" to 45, "Scorpion Navy Issue" to 45,
    "Raven Navy Issue" to 42, "Megathron Navy Issue" to 42, "Dominix Navy Issue" to 43,
    "Tempest Fleet Issue" to 43, "Typhoon Fleet Issue" to 47,
    // Cost 43.
    "Redeemer" to 43,
    // Cost 51.
    "Widow" to 51,
    // Cost 43.
    "Sin" to 43, "Panther" to 43,
    // Cost 50.
    "Paladin" to 50,
    // Cost 48.
    "Golem" to 48,
    // Cost 49.
    "Kronos" to 49,
    // Cost 50.
    "Vargur" to 50,
    // Cost 51.
    "Babaroga" to 51,
    // Cost 3.
    "Bestower" to 3, "Sigil" to 3, "Badger" to 3, "Tayra" to 3, "Nereus" to 3,
    "Kryos" to 3, "Epithal" to 3, "Miasmos" to 3, "Iteron Mark V" to 3, "Hoarder" to 3, "Mammoth" to 3, "Wreathe" to 3,
    // Cost 8.
    "Dramiel" to 8, "Cruor" to 8,
    // Cost 10.
    "Worm" to 10,
    // Cost 8.
    "Garmur" to 8, "Succubus" to 8,
    // Cost 8.
    "Astero" to 8, "Daredevil" to 8,
    "Cynabal" to 15, "Ashimmu" to 18, "Gila" to 24,
    "Orthrus" to 19, "Phantasm" to 18, "Stratios" to 15, "Vigilant" to 18,
    // Cost 48.
    "Machariel" to 48,
    // Cost 53.
    "Bhaalgorn" to 53, "Rattlesnake" to 53,
    // Cost 53.
    "Barghest" to 53,
    // Cost 52.
    "Nightmare" to 52,
    // Cost 50.
    "Vindicator" to 50,
    // Cost 26.
    "Gnosis" to 26,
    "Sunesis" to 5,
    "Thunderchild" to 36, "Stormbringer" to 13, "Skybreaker" to 5,
    // Cost 50.
    "Leshak" to 50,
    // Cost 32.
    "Zarmazd" to 32,
    // Cost 30.
    "Drekavac" to 30,
    // Cost 25.
    "Ikitursa" to 25,
    // Cost 22.
    "Rodiva" to 22,
    // Cost 13.
    "Draugur" to 13,
    // Cost 19.
    "Vedmak" to 19,
    // Cost 12.
    "Kikimora" to 12,
    // Cost 10.
    "Nergal" to 10,
    // Cost 8.
    "Damavik" to 8,
    // Cost 2.
    "Echo" to 2, "Hematos" to 2, "Immolator" to 2, "Taipan" to 2, "Violator" to 2,
    "Magnate Navy Issue" to 3, "Heron Navy Issue" to 4, "Imicus Navy Issue" to 4, "Probe Fleet Issue" to 4,
    "Thrasher Fleet Issue" to 7, "Cormorant Navy Issue" to 7, "Coercer Navy Issue" to 6, "Catalyst Navy Issue" to 7,
    // Cost 30.
    "Cyclone Fleet Issue" to 30, "Ferox Navy Issue" to 30,
    // Cost 28.
    "Prophecy Navy Issue" to 28,
    // Cost 29.
    "Myrmidon Navy Issue" to 29,
    // Cost 5.
    "Metamorphosis" to 5,
    // Cost 31.
    "Khizriel" to 31,
    // Cost 30.
    "Alligator" to 30,
    // Cost 7.
    "Mamba" to 7,
    // Cost 9.
    "Mekubal" to 9,
    // Cost 7.
    "Squall" to 7,
    // Cost 10.
    "Deluge" to 10,
    // Cost 12.
    "Geri" to 12,
    // Cost 31.
    "Bestla" to 31,
    // Cost 14.
    "Skua" to 14,
    // Cost 32.
    "Anhinga" to 32,
    // Cost 12.
    "Shapash" to 12,
    // Cost 32.
    "Cybele" to 32,
    // Cost 7.
    "Corax Navy Issue" to 7, "Algos Navy Issue" to 7, "Talwar Fleet Issue" to 7,
    // Cost 6.
    "Dragoon Navy Issue" to 6,
    "Sidewinder" to 11, "Cobra" to 29,
    // Cost 13.
    "Tholos" to 13
)

/**
 * Stays private, and other code reaches it only through the descriptor's rulesFactory reference.
 * Each call builds a new TournamentRules with a new AtXXIICompositionRules constructed from the
 * EveData passed in, so two calls with different data produce independent composition rules.
 * AtXXIIFittingRules is used as it stands, with no constructor call or argument, so the same value
 * goes into every rules instance this function returns and does not depend on eveData.
 */
private fun allianceTournamentXXIIRules(eveData: EveData): TournamentRules =
    TournamentRules(
        composition = AtXXIICompositionRules(eveData),
        fitting = AtXXIIFittingRules
    )
