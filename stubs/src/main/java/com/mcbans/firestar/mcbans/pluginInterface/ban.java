// Stand-in for the MCBans plugin's ban type, which STAB 1.2.5 names as a field type only.
package com.mcbans.firestar.mcbans.pluginInterface;

public class ban {
}
