// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world;

/** The outcome of using an item or a block; the constants are compared by identity. */
public interface InteractionResult
{
    Success SUCCESS = new Success("SUCCESS");
    Success SUCCESS_SERVER = new Success("SUCCESS_SERVER");
    Success CONSUME = new Success("CONSUME");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction()
    {
        return false;
    }

    final class Success implements InteractionResult
    {
        private final String name;

        private Success(String name)
        {
            this.name = name;
        }

        @Override
        public boolean consumesAction()
        {
            return true;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    final class Fail implements InteractionResult
    {
        private Fail()
        {
        }

        @Override
        public String toString()
        {
            return "FAIL";
        }
    }

    final class Pass implements InteractionResult
    {
        private Pass()
        {
        }

        @Override
        public String toString()
        {
            return "PASS";
        }
    }
}
