-- An example Corona program using both plug-ins.
local adcolony = require "plugin.adcolony"
local osUtilities = require "plugin.osUtilities"

osUtilities.init()
print("osUtilities version: " .. osUtilities.getPluginVersion())
osUtilities.saveString("greeting", "hello")
print("getString: " .. tostring(osUtilities.getString("greeting")))
print("removeString: " .. tostring(osUtilities.removeString("greeting")))
print("getString after removeString: " .. tostring(osUtilities.getString("greeting")))

local shown = {}

local function adListener(event)
	print("adsRequest: phase=" .. tostring(event.phase) .. " type=" .. tostring(event.type)
		.. " data=" .. tostring(event.data) .. " isError=" .. tostring(event.isError))
	if event.phase == "init" then
		print("isAdVisible: " .. tostring(adcolony.isAdVisible()))
	elseif event.phase == "loaded" and event.type == "interstitial" and not shown.interstitial then
		-- the interstitial is shown once and hidden as soon as it is displayed
		shown.interstitial = true
		adcolony.show("interstitialZone")
	elseif event.phase == "displayed" and event.type == "interstitial" then
		adcolony.hide()
	elseif event.phase == "closed" and event.type == "interstitial" then
		print("isLoaded(rewardedZone): " .. tostring(adcolony.isLoaded("rewardedZone")))
		adcolony.show("rewardedZone", { prePopup = true, postPopup = true })
	end
end

adcolony.init(adListener, { apiKey = "example-api-key", userId = "example-user" })
