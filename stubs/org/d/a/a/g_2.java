package org.d.a.a;

import java.util.List;

/** Stand-in of the extractor library's list extractor; a_2 is one page of items. */
public class g_2 {
    public static class a_2<T> {
        private final List<T> items;
        private final String next;

        public a_2(List<T> items, String next) {
            this.items = items;
            this.next = next;
        }

        public boolean a() {
            return next != null;
        }

        public List<T> b() {
            return items;
        }

        public String c() {
            return next;
        }
    }
}
