/* Stand-in for the app's native library "config" (System.loadLibrary in com.config.utilities.Utils).
   The Java side calls no native method, so the library only has to load. */
int config_stub_loaded(void) { return 1; }
