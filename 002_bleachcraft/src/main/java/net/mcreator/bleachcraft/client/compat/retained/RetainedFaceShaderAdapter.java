/*
 * Validates a preprocessed vertex shader, then rewrites it so most entity inputs come from bc_rf_
 * globals filled from a uniform block and four quad-corner attributes. Each rejection throws
 * IllegalArgumentException via unsupported. The callback runs inside transformer.transform: it
 * checks declarations and dependencies, renames references, renames the original main and injects
 * declarations, helpers and a new main that initializes the globals first. The result holds the
 * new source, hashes of input and output, and the input name-to-type schema found.
 */
package net.mcreator.bleachcraft.client.compat.retained;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.abstract_node.ASTNode;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.FunctionParameter;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.DeclarationExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rewrites retained-face entity vertex shaders to derive their inputs from a posed quad uniform block.
 */
public final class RetainedFaceShaderAdapter {
	/**
	 * May be declared but must stay unused; its declaration is deleted.
	 */
	private static final String UNUSED_LINE_WIDTH = "iris_LineWidth";
	/**
	 * Matches only these directive forms at line start, tabs or spaces allowed around the hash;
	 * #version and #extension pass.
	 */
	private static final Pattern UNRESOLVED_PREPROCESSOR = Pattern.compile(
			"(?m)^[\\t ]*#[\\t ]*(?:define|undef|if|ifdef|ifndef|elif|else|endif|include)\\b");
	/**
	 * Allowed global inputs with accepted type spellings; mc_midTexCoord takes vec2 or vec4, and
	 * any other global input is refused.
	 */
	private static final Map<String, Set<String>> INPUTS = Map.of("iris_Position", Set.of("vec3"), "iris_Color",
			Set.of("vec4"), "iris_UV0", Set.of("vec2"), "iris_UV1", Set.of("ivec2"), "iris_UV2", Set.of("ivec2"),
			"iris_Normal", Set.of("vec3"), "iris_Entity", Set.of("ivec3"), "mc_midTexCoord", Set.of("vec2", "vec4"),
			"at_tangent", Set.of("vec4"));
	/**
	 * iris_UV0 and mc_midTexCoord are absent here, so they stay ordinary vertex inputs.
	 */
	private static final Map<String, String> REPLACEMENTS = Map.of("iris_Position", "bc_rf_position", "iris_Color",
			"bc_rf_color", "iris_UV1", "bc_rf_uv1", "iris_UV2", "bc_rf_uv2", "iris_Normal", "bc_rf_normal",
			"iris_Entity", "bc_rf_entity", "at_tangent", "bc_rf_tangent");

	private RetainedFaceShaderAdapter() {
	}

	public record Result(String vertex, String baselineSha256, String variantSha256, Map<String, String> schema) {
	}

	public static Result adapt(String source) {
		// Runs on raw text before parsing, so a matching line even inside a comment rejects the
		// source.
		if (UNRESOLVED_PREPROCESSOR.matcher(source).find())
			throw unsupported("unresolved preprocessor directive");
		// Filled by the callback, so complete only after transform returns.
		Map<String, String> schema = new LinkedHashMap<>();
		SingleASTTransformer<?> transformer = new SingleASTTransformer<>();
		transformer.setTransformation((unit, root) -> {
			var globals = new ArrayList<DeclarationMember>();
			var unusedLineWidth = new ArrayList<DeclarationExternalDeclaration>();
			// The bc_rf_ prefix is reserved for injected names, so any use is refused before
			// renaming could collide.
			if (root.nodeIndex.getStream(Identifier.class).anyMatch(id -> id.getName().startsWith("bc_rf_")))
				throw unsupported("reserved identifier");
			if (root.identifierIndex.has("gl_VertexID") || root.identifierIndex.has("gl_InstanceID"))
				throw unsupported("vertex or instance ID dependence");
			for (var declaration : root.nodeIndex.getStream(TypeAndInitDeclaration.class).toList()) {
				// Global when the parent is an external declaration; an input when a storage
				// qualifier is in or attribute.
				boolean global = declaration.getParent() instanceof DeclarationExternalDeclaration;
				boolean input = declaration.getType().getTypeQualifier() != null
						&& declaration.getType().getTypeQualifier().getParts().stream()
								.anyMatch(part -> part instanceof StorageQualifier storage
										&& Set.of("IN", "ATTRIBUTE").contains(storage.storageType.name()));
				for (var member : declaration.getMembers()) {
					String name = member.getName().getName();
					if (global && input) {
						String type = ASTPrinter.printCompact(declaration.getType().getTypeSpecifier()).trim();
						// Accepted only as one plain in float, declared once, with no array,
						// initializer or other qualifier and never referenced; it is queued for
						// deletion and kept out of the schema.
						if (name.equals(UNUSED_LINE_WIDTH)) {
							var qualifiers = declaration.getType().getTypeQualifier().getParts();
							if (!type.equals("float") || member.getArraySpecifier() != null
									|| member.getInitializer() != null || declaration.getMembers().size() != 1
									|| qualifiers.size() != 1 || !(qualifiers.getFirst() instanceof StorageQualifier storage)
									|| !storage.storageType.name().equals("IN") || !unusedLineWidth.isEmpty())
								throw unsupported("line-width declaration");
							if (root.nodeIndex.getStream(ReferenceExpression.class)
									.anyMatch(reference -> reference.getIdentifier().getName().equals(UNUSED_LINE_WIDTH)))
								throw unsupported("referenced line-width input");
							unusedLineWidth.add((DeclarationExternalDeclaration) declaration.getParent());
							continue;
						}
						// A non-null result from schema.put means the same input was declared
						// twice.
						if (!INPUTS.getOrDefault(name, Set.of()).contains(type) || member.getArraySpecifier() != null)
							throw unsupported("input " + name + ": " + type);
						if (schema.put(name, type) != null)
							throw unsupported("duplicate input " + name);
					} else if (INPUTS.containsKey(name) || name.equals(UNUSED_LINE_WIDTH)) {
						// Locals or non-inputs with an input's name are refused, since references
						// are renamed by name alone.
						throw unsupported("shadowed input " + name);
					}
					if (global && member.getInitializer() != null)
						globals.add(member);
				}
			}
			// Grows the set of names reaching a renamed input until a pass adds nothing: a
			// function joins when its body mentions a member, an initialized global when its
			// initializer does. E.g. with float g = f(); and f reading iris_Color, f and then g
			// join in one pass.
			var dependent = new HashSet<>(REPLACEMENTS.keySet());
			boolean changed;
			do {
				changed = false;
				for (var fn : root.nodeIndex.getStream(FunctionDefinition.class).toList())
					if (root.nodeIndex.getStream(Identifier.class)
							.anyMatch(id -> id.hasAncestor(fn.getBody()) && dependent.contains(id.getName())))
						changed |= dependent.add(fn.getFunctionPrototype().getName().getName());
				for (var member : globals)
					if (root.nodeIndex.getStream(Identifier.class).anyMatch(
							id -> id.hasAncestor(member.getInitializer()) && dependent.contains(id.getName())))
						changed |= dependent.add(member.getName().getName());
			} while (changed);
			// Global initializers run before main, hence before bc_rf_initialize fills the renamed
			// globals.
			for (var member : globals)
				if (dependent.contains(member.getName().getName()))
					throw unsupported("input-dependent global initializer " + member.getName().getName());
			// A named parameter matching an input would be renamed along with it.
			for (var parameter : root.nodeIndex.getStream(FunctionParameter.class).toList())
				if (parameter.getName() != null && (INPUTS.containsKey(parameter.getName().getName())
						|| parameter.getName().getName().equals(UNUSED_LINE_WIDTH)))
					throw unsupported("input shadowed by parameter");
			// bc_rf_initialize reads iris_Position and iris_Color directly, and helpers are
			// injected after renaming, so both declarations must exist.
			if (!schema.containsKey("iris_Position") || !schema.containsKey("iris_Color"))
				throw unsupported("missing entity position/color input");
			unusedLineWidth.forEach(ASTNode::detachAndDelete);
			REPLACEMENTS.forEach((name, replacement) -> root.replaceReferenceExpressions(transformer, name, replacement));
			var main = root.nodeIndex.getStream(FunctionDefinition.class)
					.filter(fn -> fn.getFunctionPrototype().getName().getName().equals("main")).toList();
			if (main.size() != 1)
				throw unsupported("main definition");
			// Renamed so the injected main can call bc_rf_initialize first.
			main.getFirst().getFunctionPrototype().getName().setName("bc_rf_original_main");
			// fp64 covers the double square roots in the helpers, gpu_shader5 the precise
			// qualifier.
			unit.parseAndInjectNode(transformer, ASTInjectionPoint.BEFORE_ALL,
					"#extension GL_ARB_gpu_shader_fp64 : require\n");
			unit.parseAndInjectNode(transformer, ASTInjectionPoint.BEFORE_ALL,
					"#extension GL_ARB_gpu_shader5 : require\n");
			// Declarations precede existing ones; helpers and the new main go after the renamed
			// original main they call.
			unit.parseAndInjectNodes(transformer, ASTInjectionPoint.BEFORE_DECLARATIONS, DECLARATIONS);
			unit.parseAndInjectNodes(transformer, ASTInjectionPoint.END, HELPERS);
			unit.parseAndInjectNode(transformer, ASTInjectionPoint.END,
					"void main() { bc_rf_initialize(); bc_rf_original_main(); }");
		});
		String variant = transformer.transform(source);
		// The schema copy does not keep declaration order.
		return new Result(variant, sha256(source), sha256(variant), Map.copyOf(schema));
	}

	private static IllegalArgumentException unsupported(String reason) {
		return new IllegalArgumentException("Unsupported retained entity shader: " + reason);
	}

	private static String sha256(String source) {
		try {
			// Lowercase hex of the UTF-8 bytes; every Java platform must provide SHA-256, so the
			// catch is not expected to run.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(source.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}

	/**
	 * BcCorner0..3 are the unposed corners and BcQuadUv01/BcQuadUv23 hold their UVs two per vec4.
	 * In the std140 block, bc_rf_offset.x is the y offset, bc_rf_tints four packed colors,
	 * bc_rf_packed_uv.xy and .zw the two ivec2 inputs, bc_rf_ids.xyz the entity ids.
	 */
	static final String[] DECLARATIONS = {
			"in vec3 BcCorner0;", "in vec3 BcCorner1;",
			"in vec3 BcCorner2;", "in vec3 BcCorner3;",
			"in vec4 BcQuadUv01;", "in vec4 BcQuadUv23;",
			"layout(std140) uniform u_BcRetainedFace { mat4 bc_rf_pose; vec4 bc_rf_offset; uvec4 bc_rf_tints; ivec4 bc_rf_packed_uv; uvec4 bc_rf_ids; };",
			"vec3 bc_rf_position;", "vec4 bc_rf_color;", "ivec2 bc_rf_uv1;", "ivec2 bc_rf_uv2;",
			"vec3 bc_rf_normal;", "vec4 bc_rf_tangent;", "ivec3 bc_rf_entity;"
	};

	/**
	 * The tangent math follows RetainedFaceQuadOracle.extend step for step under precise.
	 * bc_rf_snorm mimics pack then fetchedSnorm: NaN becomes 0, the clamp saturates like a Java
	 * int cast and the shift pair sign-extends the low byte, so -1.0 stays -1.0. A degenerate
	 * tangent becomes -1/127 per component, the fetch of an all-ones word. Color picks a tint by
	 * red*255 clamped to 0..3, alpha in its top byte; entity ids keep their low 16 bits.
	 */
	static final String[] HELPERS = {
			"vec3 bc_rf_pose_point(vec3 p) {\n"
					+ "    precise vec3 q = vec3(p.x, p.y + bc_rf_offset.x, p.z);\n"
					+ "    precise vec3 r;\n"
					// Same evaluation order as RetainedFaceQuadOracle.pose.
					+ "    r.x = bc_rf_pose[0].x*q.x + (bc_rf_pose[1].x*q.y + (bc_rf_pose[2].x*q.z + bc_rf_pose[3].x));\n"
					+ "    r.y = bc_rf_pose[0].y*q.x + (bc_rf_pose[1].y*q.y + (bc_rf_pose[2].y*q.z + bc_rf_pose[3].y));\n"
					+ "    r.z = bc_rf_pose[0].z*q.x + (bc_rf_pose[1].z*q.y + (bc_rf_pose[2].z*q.z + bc_rf_pose[3].z));\n"
					+ "    return r;\n"
					+ "}\n",
			"float bc_rf_snorm(float v) {\n"
					+ "    int b = isnan(v) ? 0 : int(clamp(v * 127.0, -2147483648.0, 2147483520.0));\n"
					+ "    b = (b << 24) >> 24;\n" + "    return max(float(b) / 127.0, -1.0);\n" + "}\n",
			"float bc_rf_rsqrt(float v) { return v == 0.0 ? 1.0 : float(1.0 / sqrt(double(v))); }",
			"void bc_rf_initialize() {\n"
					+ "    precise vec3 p0 = bc_rf_pose_point(BcCorner0);\n"
					+ "    precise vec3 p1 = bc_rf_pose_point(BcCorner1);\n"
					+ "    precise vec3 p2 = bc_rf_pose_point(BcCorner2);\n"
					+ "    precise vec3 p3 = bc_rf_pose_point(BcCorner3);\n"
					+ "    precise vec3 d0 = p2-p0;\n"
					+ "    precise vec3 d1 = p3-p1;\n"
					+ "    precise vec3 n = vec3(d0.y*d1.z-d0.z*d1.y, d0.z*d1.x-d0.x*d1.z, d0.x*d1.y-d0.y*d1.x);\n"
					+ "    precise float ni = float(1.0 / sqrt(double(n.x*n.x+(n.y*n.y+n.z*n.z))));\n"
					+ "    n *= ni;\n"
					+ "    bc_rf_normal = vec3(bc_rf_snorm(n.x),bc_rf_snorm(n.y),bc_rf_snorm(n.z));\n"
					+ "    precise vec3 e1 = p1-p0;\n"
					+ "    precise vec3 e2 = p2-p0;\n"
					+ "    precise vec2 uv1 = BcQuadUv01.zw-BcQuadUv01.xy;\n"
					+ "    precise vec2 uv2 = BcQuadUv23.xy-BcQuadUv01.xy;\n"
					+ "    precise float det = uv1.x*uv2.y-uv2.x*uv1.y;\n"
					+ "    precise float f = det == 0.0 ? 1.0 : 1.0/det;\n"
					+ "    precise vec3 t = f*(uv2.y*e1-uv1.y*e2);\n"
					+ "    precise float ti = bc_rf_rsqrt((t.x*t.x+t.y*t.y)+t.z*t.z);\n"
					+ "    t *= ti;\n"
					+ "    if (all(equal(t,vec3(0.0)))) {\n"
					+ "        bc_rf_tangent = vec4(-1.0/127.0);\n"
					+ "    } else {\n"
					+ "        precise vec3 b = f*((-uv2.x)*e1+uv1.x*e2);\n"
					+ "        precise float bi = bc_rf_rsqrt((b.x*b.x+b.y*b.y)+b.z*b.z);\n"
					+ "        b *= bi;\n"
					+ "        precise vec3 c = vec3(t.y*n.z-t.z*n.y,t.z*n.x-t.x*n.z,t.x*n.y-t.y*n.x);\n"
					+ "        precise float handed = (b.x*c.x+b.y*c.y)+b.z*c.z;\n"
					+ "        bc_rf_tangent = vec4(bc_rf_snorm(t.x),bc_rf_snorm(t.y),bc_rf_snorm(t.z),handed < 0.0 ? -1.0 : 1.0);\n"
					+ "    }\n"
					+ "    bc_rf_position = bc_rf_pose_point(iris_Position);\n"
					+ "    int kind = int(round(iris_Color.r*255.0));\n"
					+ "    uint color = bc_rf_tints[clamp(kind,0,3)];\n"
					+ "    bc_rf_color = vec4((color>>16u)&255u,(color>>8u)&255u,color&255u,(color>>24u)&255u)/255.0;\n"
					+ "    bc_rf_uv1 = bc_rf_packed_uv.xy;\n"
					+ "    bc_rf_uv2 = bc_rf_packed_uv.zw;\n"
					+ "    bc_rf_entity = ivec3(bc_rf_ids.xyz & uvec3(65535u));\n"
					+ "}\n"
	};
}
