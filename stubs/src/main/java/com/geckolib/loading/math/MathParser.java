// Stand-in for the host (com.geckolib.loading.math): the members the mods call; not the real library.
package com.geckolib.loading.math;

import com.geckolib.loading.math.value.Constant;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleBinaryOperator;

/**
 * Parses the numbers and Molang expressions of animation files: + - * /, parentheses, the math functions
 * (angles in degrees) and query or variable names, read when the value is sampled.
 */
public final class MathParser {
    private final Map<String, MathValue> parsed = new ConcurrentHashMap<>();

    private MathParser() {
    }

    /** A parser that hands out one value per distinct expression. */
    public static MathParser createWithDeduplication() {
        return new MathParser();
    }

    public MathValue parseJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new Constant(0);
        }
        return element.getAsJsonPrimitive().isNumber() ? new Constant(element.getAsDouble()) : parse(element.getAsString());
    }

    public MathValue parse(String expression) {
        return this.parsed.computeIfAbsent(expression.trim(), text -> new Reader(text.toLowerCase()).whole());
    }

    private static final class Reader {
        private final String text;
        private int at;

        Reader(String text) {
            this.text = text;
        }

        MathValue whole() {
            MathValue value = sum();
            skip();
            if (this.at < this.text.length()) {
                throw new IllegalArgumentException("Unexpected '" + this.text.charAt(this.at) + "' in " + this.text);
            }
            return value;
        }

        private MathValue sum() {
            MathValue value = product();
            while (true) {
                if (eat('+')) {
                    value = binary(value, product(), Double::sum);
                } else if (eat('-')) {
                    value = binary(value, product(), (a, b) -> a - b);
                } else {
                    return value;
                }
            }
        }

        private MathValue product() {
            MathValue value = unary();
            while (true) {
                if (eat('*')) {
                    value = binary(value, unary(), (a, b) -> a * b);
                } else if (eat('/')) {
                    value = binary(value, unary(), (a, b) -> b == 0 ? 0 : a / b);
                } else {
                    return value;
                }
            }
        }

        private MathValue unary() {
            if (eat('-')) {
                MathValue value = unary();
                return value instanceof Constant constant ? new Constant(-constant.value()) : () -> -value.get();
            }
            eat('+');
            return atom();
        }

        private MathValue atom() {
            skip();
            if (eat('(')) {
                MathValue value = sum();
                expect(')');
                return value;
            }
            int start = this.at;
            while (this.at < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.at)) || "._".indexOf(this.text.charAt(this.at)) >= 0)) {
                this.at++;
            }
            String word = this.text.substring(start, this.at);
            if (word.isEmpty()) {
                throw new IllegalArgumentException("Missing value in " + this.text);
            }
            if (Character.isDigit(word.charAt(0)) || word.charAt(0) == '.') {
                return new Constant(Double.parseDouble(word));
            }
            if (eat('(')) {
                List<MathValue> args = new ArrayList<>();
                if (!eat(')')) {
                    do {
                        args.add(sum());
                    } while (eat(','));
                    expect(')');
                }
                return function(word, args);
            }
            if (word.equals("math.pi")) {
                return new Constant(Math.PI);
            }
            String name = (word.startsWith("q.") ? "query." + word.substring(2) : word.startsWith("v.") ? "variable." + word.substring(2) : word).intern();
            return () -> MolangQueries.getValue(name);
        }

        private MathValue function(String name, List<MathValue> args) {
            MathValue a = arg(args, 0);
            MathValue b = arg(args, 1);
            MathValue c = arg(args, 2);
            return switch (name) {
                case "math.sin" -> () -> Math.sin(Math.toRadians(a.get()));
                case "math.cos" -> () -> Math.cos(Math.toRadians(a.get()));
                case "math.abs" -> () -> Math.abs(a.get());
                case "math.sqrt" -> () -> Math.sqrt(a.get());
                case "math.floor" -> () -> Math.floor(a.get());
                case "math.ceil" -> () -> Math.ceil(a.get());
                case "math.round" -> () -> Math.round(a.get());
                case "math.min" -> () -> Math.min(a.get(), b.get());
                case "math.max" -> () -> Math.max(a.get(), b.get());
                case "math.mod" -> () -> a.get() % b.get();
                case "math.pow" -> () -> Math.pow(a.get(), b.get());
                case "math.clamp" -> () -> Math.clamp(a.get(), b.get(), c.get());
                case "math.lerp" -> () -> a.get() + (b.get() - a.get()) * c.get();
                // Only these thirteen math functions are known in this stub, and any other name
                // throws here; GeckoLib itself also parses further Molang functions such as
                // math.atan, math.exp and math.random.
                default -> throw new IllegalArgumentException("Unknown function " + name);
            };
        }

        private static MathValue arg(List<MathValue> args, int index) {
            return index < args.size() ? args.get(index) : new Constant(0);
        }

        private static MathValue binary(MathValue left, MathValue right, DoubleBinaryOperator operator) {
            if (left instanceof Constant l && right instanceof Constant r) {
                return new Constant(operator.applyAsDouble(l.value(), r.value()));
            }
            return () -> operator.applyAsDouble(left.get(), right.get());
        }

        private void skip() {
            while (this.at < this.text.length() && Character.isWhitespace(this.text.charAt(this.at))) {
                this.at++;
            }
        }

        private boolean eat(char c) {
            skip();
            if (this.at < this.text.length() && this.text.charAt(this.at) == c) {
                this.at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' in " + this.text);
            }
        }
    }
}
