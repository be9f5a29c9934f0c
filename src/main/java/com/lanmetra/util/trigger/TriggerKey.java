/*
 * Names the keys that trigger JSON can use; TriggerManager matches them case-insensitively.
 */
package com.lanmetra.util.trigger;

public enum TriggerKey {
    CHAT, KEBABMENU
}
