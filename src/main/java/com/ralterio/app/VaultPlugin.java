package com.ralterio.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The Vault Capacitor plugin. MainActivity registers it so the page finds it loaded; nothing
 * calls a method of it yet, so it has none.
 */
@CapacitorPlugin(name = "Vault")
public class VaultPlugin extends Plugin {
}
