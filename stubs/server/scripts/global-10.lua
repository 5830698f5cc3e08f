-- Stand-in for the app's data server: global script 10 (GlobalScriptConfig), which the app runs each
-- time its dashboard opens. It counts the starts in the property store.
local count = tonumber((propertystore:getValue("StartCount"))) or 0
propertystore:setValue("StartCount", count + 1)
