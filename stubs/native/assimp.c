/*
 * Stand-in for the model import library assimp, which PluginActivity loads before DARO_plugin.
 * The stand-in DARO_plugin imports no models, so this library only has to exist and load.
 */
int assimp_stand_in(void) { return 0; }
