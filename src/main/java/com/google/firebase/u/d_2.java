package com.google.firebase.u;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * The string built from the injected set is fixed at construction. Entries from registrar b are
 * re-read on every call to a().
 */
public class d_2 implements i {
    private final String a;
    private final e_2 b;

    d_2(Set<g_2> set, e_2 registrar) {
        this.a = d(set);
        this.b = registrar;
    }

    public static Component<i> b() {
        Component.Builder<i> builder = Component.builder(i.class);
        builder.add(Dependency.setOf(g_2.class));
        builder.factory(container -> new d_2(container.setOf(g_2.class), e_2.a()));
        return builder.build();
    }

    // Joins the entries as "name/version", separated by spaces.
    private static String d(Set<g_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<g_2> it = set.iterator();
        while (it.hasNext()) {
            g_2 next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            // The space is added only between entries, so there is no trailing space. For example
            // {x/1, y/2} gives "x/1 y/2", and an empty set gives an empty string.
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String a() {
        // Skips the joining space when b has no entries, so the result never ends with a space.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + d(this.b.b());
    }
}
