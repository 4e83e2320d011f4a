package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;

/**
 * The variables a structure declares in its structure.json "variableDomain" object: each entry of
 * its "variables" array is an object with the variable's "id" and the "chance" that it is set.
 */
public record LegacyVariableDomain(List<Variable> variables) {
    public LegacyVariableDomain {
        variables = List.copyOf(variables);
    }

    /**
     * A missing or malformed domain, or unparsable JSON, gives an empty domain. Entries without an
     * id are skipped; a missing chance is 0.5.
     */
    public static LegacyVariableDomain parse(String structureJson) {
        List<Variable> variables = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(structureJson).getAsJsonObject();
            JsonElement domain = root.get("variableDomain");
            JsonElement array = domain != null && domain.isJsonObject() ? domain.getAsJsonObject().get("variables") : null;
            if (array != null && array.isJsonArray()) {
                for (JsonElement element : (JsonArray) array) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject variable = element.getAsJsonObject();
                    JsonElement id = variable.get("id");
                    JsonElement chance = variable.get("chance");
                    if (id != null && id.isJsonPrimitive() && !id.getAsString().isBlank()) {
                        variables.add(new Variable(id.getAsString().trim(),
                                chance != null && chance.isJsonPrimitive() ? chance.getAsDouble() : 0.5));
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Treated as a structure without variables.
        }
        return new LegacyVariableDomain(variables);
    }

    /**
     * The set variables: every required-true name, plus each other declared variable that is not
     * required false, drawn in declaration order with its chance. The same random stream gives the
     * same set.
     */
    public Set<String> choose(Set<String> requiredTrue, Set<String> requiredFalse, RandomSource random) {
        Set<String> chosen = new LinkedHashSet<>(requiredTrue);
        for (Variable variable : variables) {
            if (requiredTrue.contains(variable.id()) || requiredFalse.contains(variable.id())) {
                continue;
            }
            if (random.nextDouble() < variable.chance()) {
                chosen.add(variable.id());
            }
        }
        return chosen;
    }

    public record Variable(String id, double chance) {
    }
}
