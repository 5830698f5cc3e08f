-- Stand-in for Kahlua's standard Lua library (se.krka.kahlua, no Maven artifact), written from this
-- app's calls: scripting/LuaLoader loads /stdlib.lbc from the classpath before any other script.
-- LuaJ's libraries (stubs/se/krka/kahlua/stdlib/*) give the functions; this chunk adds the Lua 5.1
-- name that scripts written for Kahlua use and LuaJ (Lua 5.2) keeps elsewhere.
-- stdlib.lbc beside it is this file compiled by LuaJ (copied to the classpath root as /stdlib.lbc):
--   java -cp luaj-jse-3.0.1.jar luac -s -o stubs/se/krka/kahlua/stdlib.lbc stubs/se/krka/kahlua/stdlib.lua
unpack = unpack or table.unpack
