/*
 * Reads each shipped merchant JSON from the test classpath and parses it with MerchantRules, which
 * collects its faults in a list rather than throwing. Each file must leave that list empty and
 * keep its id.
 */
package net.mcreator.bleachcraft.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class MerchantDataTest {
	@Test
	void theShippedShopsParseWithUraharasThreeSlots() throws Exception {
		for (String id : List.of("urahara", "wandering_merchant")) {
			List<String> problems = new ArrayList<>();
			try (var in = getClass().getResourceAsStream("/data/bleachcraft/merchants/" + id + ".json")) {
				// A missing resource gives null, which try-with-resources accepts without closing
				// it, so this assertion is what reports a missing file by its id.
				assertNotNull(in, id);
				JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				MerchantRules.Merchant merchant = MerchantRules.parse(id, json, problems);
				assertTrue(problems.isEmpty(), problems.toString());
				assertEquals(id, merchant.id());
				if (id.equals("urahara")) {
					assertEquals(3, merchant.slots().size());
					// 15 000 is the same price that UraharaShopTest sends with its buy.
					assertEquals(15000, merchant.slots().getFirst().price());
					assertEquals(10, merchant.slots().getFirst().stockMax());
				}
			}
		}
	}
}
