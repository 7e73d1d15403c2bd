/*
 * Loads, checks and links one OpenGL compute program for each of six garment stages, then keeps
 * the linked programs and their uniform locations for dispatch. Each shader source is read from
 * the mod's resources, capped in size and compared against a pinned SHA-256 digest before
 * compilation. After linking, the program's workgroup size, active storage-block count and each
 * block's binding point must match what the stage expects. Construction either yields every
 * program or deletes those already made and rethrows. `use` binds a stage's program and sets its
 * unsigned uniforms, and `close` releases them all.
 */
package net.mcreator.bleachcraft.client.render.garment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;

/** Compiles and validates one pinned garment compute program per stage. */
final class GarmentGpuPrograms implements AutoCloseable {
	/**
	 * The cap is 262144 bytes; a source of exactly that length is accepted.
	 */
	private static final int MAX_SOURCE_BYTES = 256 * 1024;

	/**
	 * Each stage carries its resource suffix, the expected x workgroup size, the pinned lowercase
	 * hex digest and, in order, the uniform names whose values `use` takes positionally.
	 */
	enum Stage {
		SKIN("skin", 64, "5125258efa2ab28691b4a0ee743c747ae1ce2490d1610a6ec3d1fbf638a371f6"),
		EMIT("emit", 64, "e7ada1950397710ebde2ec70897e9ea6e46c7915068eec3766eb290d95a7763f"),
		KEYS("sort_keys", 256, "6fe5a8024377888fe79b0d025e44c928731504528dbf48160f324a403cb21cfe",
				"uQuadCount", "uVertexStrideWords", "uPositionOffsetWords", "uProjection", "uUseMathFma",
				"uUseOracleKeys", "uSortPolicy"),
		RUNS("sort_runs", 256, "729f537213acb2def0a2163e8986a47b2992ad637bbbad874e0717e18522e19f", "uQuadCount"),
		MERGE("sort_merge", 256, "a9b16dca1495019e615004b559b979f47daa923f5f13ccdaa73a89949c3249de", "uQuadCount", "uRunWidth"),
		INDICES("sort_indices", 256, "3f3767033dbb67c3ebad30a94a3b180ca39133005c65e00f2c46cd12b54af023", "uQuadCount",
				"uIndexWidthBytes", "uOutputFirstByte", "uSwapIndexBytes");

		final String name;
		final String sha256;
		final int localSize;
		final String[] uniforms;

		Stage(String name, int localSize, String sha256, String... uniforms) {
			this.name = name;
			this.localSize = localSize;
			this.sha256 = sha256;
			this.uniforms = uniforms;
		}
	}

	/**
	 * Indexed by stage ordinal; 0 marks a slot never linked or already deleted.
	 */
	private final int[] programs = new int[Stage.values().length];
	/**
	 * Per stage, the locations follow the same order as `Stage.uniforms`; SKIN and EMIT get empty
	 * arrays, so `use` takes no values for them.
	 */
	private final int[][] uniforms = new int[Stage.values().length][];

	GarmentGpuPrograms() throws IOException {
		try {
			for (Stage stage : Stage.values()) {
				int program = link(stage);
				programs[stage.ordinal()] = program;
				int[] locations = new int[stage.uniforms.length];
				for (int i = 0; i < locations.length; i++) {
					locations[i] = GL20C.glGetUniformLocation(program, stage.uniforms[i]);
					// A negative location means the name is not an active uniform, so a uniform
					// dropped by the shader fails here instead of being ignored later.
					if (locations[i] < 0) throw new IOException("Inactive garment uniform: " + stage.name + "/" + stage.uniforms[i]);
				}
				uniforms[stage.ordinal()] = locations;
			}
		} catch (IOException | RuntimeException | Error failure) {
			// Slots not yet reached are still 0 and are skipped by `close`, so only programs made
			// so far are deleted.
			close();
			throw failure;
		}
	}

	private static int link(Stage stage) throws IOException {
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "shaders/core/garment_" + stage.name + ".comp");
		byte[] bytes;
		try (InputStream input = Minecraft.getInstance().getResourceManager().open(id)) {
			// Reading one byte past the cap shows whether the source is oversized without reading
			// the rest of it.
			bytes = input.readNBytes(MAX_SOURCE_BYTES + 1);
		}
		if (bytes.length > MAX_SOURCE_BYTES) throw new IOException("Oversized garment shader: " + id);
		if (!digest(bytes).equals(stage.sha256)) throw new IOException("Garment shader source pin changed: " + id);
		int shader = GL20C.glCreateShader(GL43C.GL_COMPUTE_SHADER);
		if (shader == 0) throw new IOException("Could not create garment compute shader");
		// Stays 0 until a program exists; the finally block deletes it only while it is nonzero.
		int program = 0;
		try {
			GL20C.glShaderSource(shader, new String(bytes, StandardCharsets.UTF_8));
			GL20C.glCompileShader(shader);
			if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL20C.GL_FALSE)
				throw new IOException("Garment driver compile " + stage.name + ": " + GL20C.glGetShaderInfoLog(shader, 4096));
			program = GL20C.glCreateProgram();
			if (program == 0) throw new IOException("Could not create garment compute program");
			GL20C.glAttachShader(program, shader);
			GL20C.glLinkProgram(program);
			if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == GL20C.GL_FALSE)
				throw new IOException("Garment driver link " + stage.name + ": " + GL20C.glGetProgramInfoLog(program, 4096));
			try (MemoryStack stack = MemoryStack.stackPush()) {
				IntBuffer size = stack.mallocInt(3);
				GL20C.glGetProgramiv(program, GL43C.GL_COMPUTE_WORK_GROUP_SIZE, size);
				// The linked size must be (localSize, 1, 1); for example KEYS must report 256 x 1
				// x 1.
				if (size.get(0) != stage.localSize || size.get(1) != 1 || size.get(2) != 1)
					throw new IOException("Garment linked workgroup mismatch: " + stage.name);
				// The list order is the binding point each block must use.
				String[] blocks = switch (stage) {
					case SKIN -> new String[] { "SkinInput", "SkinOutput" };
					case EMIT -> new String[] { "EmissionInput", "SkinOutput", "FinalVertices" };
					case KEYS -> new String[] { "FinalVertices", "OutputPairs", "OracleKeys" };
					case RUNS, MERGE -> new String[] { "InputPairs", "OutputPairs" };
					case INDICES -> new String[] { "SortedPairs", "OutputIndices" };
				};
				// An exact count rejects a program that has extra active blocks, not only one
				// missing a block.
				if (GL43C.glGetProgramInterfacei(program, GL43C.GL_SHADER_STORAGE_BLOCK, GL43C.GL_ACTIVE_RESOURCES) != blocks.length)
					throw new IOException("Garment linked storage-block count mismatch: " + stage.name);
				IntBuffer properties = stack.ints(GL43C.GL_BUFFER_BINDING);
				IntBuffer binding = stack.mallocInt(1);
				for (int i = 0; i < blocks.length; i++) {
					int block = GL43C.glGetProgramResourceIndex(program, GL43C.GL_SHADER_STORAGE_BLOCK, blocks[i]);
					if (block == GL31C.GL_INVALID_INDEX) throw new IOException("Inactive garment storage block: " + blocks[i]);
					GL43C.glGetProgramResourceiv(program, GL43C.GL_SHADER_STORAGE_BLOCK, block, properties, null, binding);
					// Each block's binding must equal its list position, so EMIT's FinalVertices
					// must be bound at 2.
					if (binding.get(0) != i) throw new IOException("Garment linked storage binding mismatch: " + blocks[i]);
				}
			}
			// Detaching lets the shader delete in the finally block free it right away instead of
			// staying attached to the program.
			GL20C.glDetachShader(program, shader);
			int linked = program;
			// Clearing the local keeps the finally block from deleting the program being returned;
			// the shader is deleted on every path.
			program = 0;
			return linked;
		} finally {
			GL20C.glDeleteShader(shader);
			if (program != 0) GL20C.glDeleteProgram(program);
		}
	}

	/**
	 * Returns the 64-character lowercase hex SHA-256 of the bytes, matching the form of the pinned
	 * stage digests.
	 */
	static String digest(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform is required to provide SHA-256, so this branch is not expected
			// to run.
			throw new AssertionError(impossible);
		}
	}

	/**
	 * Values are written with `glUniform1ui`, so each int's bit pattern is taken as unsigned; the
	 * program stays bound for the dispatch that follows.
	 */
	void use(Stage stage, int... values) {
		int[] locations = uniforms[stage.ordinal()];
		if (values.length != locations.length) throw new IllegalArgumentException("Garment uniform count");
		GL20C.glUseProgram(programs[stage.ordinal()]);
		for (int i = 0; i < values.length; i++) GL43C.glUniform1ui(locations[i], values[i]);
	}

	@Override
	public void close() {
		// Resetting each slot to 0 makes a second call delete nothing.
		for (int i = 0; i < programs.length; i++) {
			if (programs[i] != 0) GL20C.glDeleteProgram(programs[i]);
			programs[i] = 0;
		}
	}
}
