package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's button: a label, bounds, an active flag and a press action. */
public class Button {
    public boolean active = true;
    private Component message;
    private final OnPress onPress;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** Presses the button; an inactive one does nothing. */
    public void onPress() {
        if (active) onPress.onPress(this);
    }

    @Override
    public String toString() {
        return "[" + message.getString() + "] at " + x + "," + y + " " + width + "x" + height
                + (active ? "" : " (inactive)");
    }

    /**
     * Draws a flat filled rectangle with the label centred on it, where the game draws its button
     * sprite.
     */
    public void extractRenderState(GuiGraphicsExtractor g) {
        g.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF3A3A3A);
        String label = message.getString();
        int w = Minecraft.getInstance().font.width(label);
        g.text(Minecraft.getInstance().font, label, x + (width - w) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(message, onPress, x, y, width, height);
        }
    }
}
