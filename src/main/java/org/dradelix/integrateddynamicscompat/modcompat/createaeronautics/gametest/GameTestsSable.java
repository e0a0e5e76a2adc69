/*
 * Game tests for breaking a single part on a cable after the cable has been moved into a Sable
 * sub-level. Each test goes through testBreakPart. It places a stone block and a cable holding a
 * display panel (north) and an entity reader (east). It assembles both blocks into a sub-level,
 * locates the cable in the sub-level's plot, and optionally yaws the pose around the cable's
 * centre. A mock player is placed outside the chosen face, looking at it, and breaks the cable
 * block. The test then expects only that face's part to be gone.
 */
package org.dradelix.integrateddynamicscompat.modcompat.createaeronautics.gametest;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.dradelix.integrateddynamics.RegistryEntries;
import org.dradelix.integrateddynamics.api.part.PartPos;
import org.dradelix.integrateddynamics.core.helper.PartHelpers;
import org.dradelix.integrateddynamics.core.part.PartTypes;
import org.joml.Vector3d;

/**
 * Game tests for mod compat with Sable (Create Aeronautics).
 */
@PrefixGameTestTemplate(false)
public class GameTestsSable {

    public static final String TEMPLATE_EMPTY = "empty10";
    /**
     * Relative to the test structure; a y of 2 leaves room at y 1 for the stone block placed below
     * it.
     */
    public static final BlockPos POS = BlockPos.ZERO.offset(4, 2, 4);

    /**
     * Returns the new sub-level; after assembly the blocks live in its plot, not at the original
     * position.
     */
    private static ServerSubLevel assembleCableWithParts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(GameTestsSable.POS);

        // Place a stone block below the cable, which is assembled together with it.
        helper.setBlock(GameTestsSable.POS.below(), Blocks.STONE);

        // Place cable block at POS
        helper.setBlock(GameTestsSable.POS, (Block) RegistryEntries.BLOCK_CABLE.value());
        // Add parts
        PartHelpers.addPart(level, pos, Direction.NORTH, PartTypes.DISPLAY_PANEL, new ItemStack(PartTypes.DISPLAY_PANEL.getItem()));
        // Only NORTH and EAST carry parts, which is the pair testBreakPart chooses otherSide from.
        PartHelpers.addPart(level, pos, Direction.EAST, PartTypes.ENTITY_READER, new ItemStack(PartTypes.ENTITY_READER.getItem()));

        // Assemble the stone block and the cable with its parts into a Sable sub-level
        List<BlockPos> assemblyBlocks = List.of(
                pos.below(),
                pos);
        // Takes absolute positions; the bounding box spans just the two listed blocks.
        return SubLevelAssemblyHelper.assembleBlocks(
                level,
                pos,
                assemblyBlocks,
                BoundingBox3i.from(assemblyBlocks));
    }

    /**
     * Scans the plot's bounding box and returns the first cable block found, or throws if there is
     * none.
     */
    private static BlockPos findCable(ServerLevel level, ServerSubLevel subLevel) {
        BoundingBox3ic bb = subLevel.getPlot().getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())) {
            if (level.getBlockState(pos).is((Block) RegistryEntries.BLOCK_CABLE.value())) {
                // betweenClosed reuses one mutable cursor, so the hit must be copied before
                // returning.
                return pos.immutable();
            }
        }
        throw new IllegalStateException("No cable found in sub-level plot " + bb);
    }

    private static void testBreakPart(GameTestHelper helper, double yawRadians, Direction side) {
        ServerLevel level = helper.getLevel();
        ServerSubLevel subLevel = assembleCableWithParts(helper);
        BlockPos plotPos = findCable(level, subLevel);

        Pose3d pose = subLevel.logicalPose();
        // World-space centre of the cable, taken before rotating so it can serve as the fixed
        // reference.
        Vec3 center = pose.transformPosition(plotPos.getCenter());
        // Yaw is in radians, for example Math.PI / 2 for a quarter turn.
        pose.orientation().rotateY(yawRadians);

        // Keep the aimed block stationary despite rotation.
        Vec3 offset = center.subtract(pose.transformPosition(plotPos.getCenter()));
        pose.position().add(offset.x, offset.y, offset.z);

        // The chosen face's normal is taken into world space, and the eye is placed 1.5 blocks out
        // from the centre along it.
        Vector3d normal = pose.transformNormal(new Vector3d(side.getStepX(), side.getStepY(), side.getStepZ()));
        Vec3 eyePos = center.add(new Vec3(normal.x, normal.y, normal.z).scale(1.5));

        // Make a mock player
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        // setPos sets the feet position, so the eye height is subtracted to put the eyes at
        // eyePos.
        player.setPos(eyePos.x, eyePos.y - player.getEyeHeight(), eyePos.z);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        // Break as the player looking at the part on the given side
        level.getBlockState(plotPos).onDestroyedByPlayer(level, plotPos, player, true, level.getFluidState(plotPos));

        // The part on the other side is expected to remain
        Direction otherSide = side == Direction.NORTH ? Direction.EAST : Direction.NORTH;

        // Results are read before the sub-level is removed.
        boolean targetPresent = PartHelpers.getPart(PartPos.of(level, plotPos, side)) != null;
        boolean otherPresent = PartHelpers.getPart(PartPos.of(level, plotPos, otherSide)) != null;
        boolean cablePresent = level.getBlockState(plotPos).is((Block) RegistryEntries.BLOCK_CABLE.value());

        // The removal comes before the asserts because a failing assert throws, and the sub-level
        // would otherwise be left behind.
        SubLevelContainer.getContainer(level).removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        helper.assertFalse(targetPresent, "Targeted part at " + side + " was not removed");
        helper.assertTrue(otherPresent, "Other part at " + otherSide + " was removed");
        helper.assertTrue(cablePresent, "Cable was removed");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE_EMPTY, templateNamespace = "integrateddynamicscompat")
    public void testSableSubLevelBreakPart(GameTestHelper helper) {
        testBreakPart(helper, 0, Direction.NORTH);
    }

    @GameTest(template = TEMPLATE_EMPTY, templateNamespace = "integrateddynamicscompat")
    public void testSableSubLevelRotatedBreakPart(GameTestHelper helper) {
        // A quarter turn makes the world-facing direction differ from the plot's NORTH side.
        testBreakPart(helper, Math.PI / 2, Direction.NORTH);
    }

    @GameTest(template = TEMPLATE_EMPTY, templateNamespace = "integrateddynamicscompat")
    public void testSableSubLevelRotatedBreakOtherPart(GameTestHelper helper) {
        testBreakPart(helper, Math.PI / 2, Direction.EAST);
    }

    @GameTest(template = TEMPLATE_EMPTY, templateNamespace = "integrateddynamicscompat")
    public void testSableSubLevelRotatedDiagonalBreakPart(GameTestHelper helper) {
        // An eighth turn leaves the aimed face diagonal to the world axes.
        testBreakPart(helper, Math.PI / 4, Direction.EAST);
    }
}
