// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class CharacterTyped {
        public static class Pre {
        }
    }
    public static class Closing {
    }
    public static class Init {
        public static class Post {
        }
        public static class Pre {
        }
    }
    public static class KeyPressed {
        public static class Pre {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre {
        }
    }
    public static class MouseButtonReleased {
        public static class Pre {
        }
    }
    public static class MouseDragged {
        public static class Pre {
        }
    }
    public static class MouseScrolled {
        public static class Pre {
        }
    }
    public static class Opening {
    }
    public static class Render {
        public static class Post {
        }
        public static class Pre {
        }
    }
}
