// Stand-in for FastBoard's Adventure board; see FastBoardBase.
package fr.mrmicky.fastboard.adventure;

import fr.mrmicky.fastboard.FastBoardBase;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class FastBoard extends FastBoardBase<Component> {
    public FastBoard(Player player) {
        super(player);
    }
}
