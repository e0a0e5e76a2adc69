package org.dradelix.integrateddynamics.client.gui.image;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.cyclopscore.client.gui.image.Image;

/**
 * The images of the GUI: regions of the icons texture.
 * <p>
 * The icons are blank placeholder art, 8 by 8 pixels each, side by side in one row.
 */
@OnlyIn(Dist.CLIENT)
public final class Images {

    public static final ResourceLocation ICONS = ResourceLocation.fromNamespaceAndPath("integrateddynamics", "textures/gui/icons.png");

    public static final Image ICON_UNDO = new Image(ICONS, 0, 0, 8, 8);
    public static final Image ICON_REDO = new Image(ICONS, 8, 0, 8, 8);
    public static final Image ICON_COPY = new Image(ICONS, 16, 0, 8, 8);
    public static final Image ICON_CHECK = new Image(ICONS, 24, 0, 8, 8);
    public static final Image ICON_FORMAT = new Image(ICONS, 32, 0, 8, 8);

    private Images() {
    }
}
