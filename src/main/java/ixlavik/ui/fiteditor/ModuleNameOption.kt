package ixlavik.ui.fiteditor

import eve.data.types.ModuleType

// Only the first column shows text: the module's name
private val moduleNameOption: (ModuleType, Int) -> String? = { module, index ->
    when(index) {
        // Any other column index yields null, so that column shows no text.
        0 -> module.name
        else -> null
    }
}
