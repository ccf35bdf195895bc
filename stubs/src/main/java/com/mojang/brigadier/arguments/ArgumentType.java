// Stand-in for brigadier's ArgumentType: reads an argument's value from the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {
    T parse(StringReader reader);
}
