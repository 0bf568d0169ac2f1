package ixlavik.ui.market
